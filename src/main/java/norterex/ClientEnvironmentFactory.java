/*
 * Creates the client environment for a repository location; as a functional interface it can be a
 * lambda.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
interface ClientEnvironmentFactory {
  @NotNull ClientEnvironment createClientEnvironment(@NotNull RepositoryLocation root);
}
