// Stands in for the larger NorteRex program's hosting provider manager.
package norterex;

public class HostingManager {
}
