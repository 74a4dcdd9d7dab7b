// Stands in for the larger NorteRex program's hosting accounts.
package norterex;

public class Accounts {
}
