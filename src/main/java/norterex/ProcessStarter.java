/*
 * Starts an operating system process on demand; a lambda or method reference can supply it.
 */
package norterex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
interface ProcessStarter {
  @NotNull Process start() throws IOException;
}
