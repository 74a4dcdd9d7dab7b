// Stands in for the larger NorteRex program's Git settings.
package norterex;

public class GitSettings {
}
