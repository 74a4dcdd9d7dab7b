// Stands in for the larger NorteRex program's merge tool settings.
package norterex;

public class MergeTools {
}
