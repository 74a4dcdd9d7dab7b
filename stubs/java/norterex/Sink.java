// Stands in for the larger NorteRex program's action support, which releases what a window's actions hold.
package norterex;

import org.jetbrains.annotations.NotNull;

public class Sink {
	void release(@NotNull Action action) {
	}
}
