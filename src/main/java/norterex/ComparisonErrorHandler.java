/*
 * Decides what happens when tokenizing fails; RETHROWING throws the exception on, which the
 * language allows only because LayoutException is unchecked.
 */
package norterex;

import org.jetbrains.annotations.NotNull;

public interface ComparisonErrorHandler {
   ComparisonErrorHandler RETHROWING = (exception) -> {
      throw exception;
   };

   void handle(@NotNull LayoutException exception);
}
