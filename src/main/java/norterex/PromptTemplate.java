package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * A saved prompt that the prompts menu runs by name.
 */
record PromptTemplate(@NotNull String name, @NotNull String prompt) {
}
