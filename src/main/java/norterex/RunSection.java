package norterex;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A part of a run's output: its kind, its place in the run, what it is about and its lines.
 *
 * @param payload            an {@link AssistantText}, {@link ToolCallPayload}, {@link ActivityPayload} or {@link StreamPayload}; none for other kinds
 * @param earlierItemsHidden whether items before this one were dropped from the record
 */
record RunSection(@NotNull SectionKind kind,
                  long sequence,
                  @Nullable Object payload,
                  @NotNull List<OutputLine> lines,
                  @NotNull ContextBoundary contextBoundary,
                  boolean earlierItemsHidden) {
}
