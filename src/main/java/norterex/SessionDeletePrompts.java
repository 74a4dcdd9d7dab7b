/*
 * Builds the confirmation and warning texts for deleting Agent sessions. The wording is singular
 * only when count is exactly 1, so 0 and any larger count use plural forms. The two message
 * variants differ in where the Git Note appears. It is either listed with the other deleted data,
 * or stated as an optional extra that depends on a choice made below the message.
 */
package norterex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

final class SessionDeletePrompts {
  public static @NotNull String deleteTitle(int count) {
    return count == 1 ? "Do you want to delete the selected Agent session?" : "Do you want to delete the selected Agent sessions?";
  }

  /**
   * Example: count 2 with both flags gives "...for these sessions, including the Git Notes,
   * settings area, session information, and the worktree. This operation can't be undone."
   */
  public static @NotNull String deleteMessage(int count, boolean hasGitNote, boolean hasWorktree) {
    List<String> parts = new ArrayList<>();
    if (hasGitNote) {
      parts.add(count == 1 ? "the Git Note" : "the Git Notes");
    }
    parts.add("settings area");
    parts.add("session information");
    if (hasWorktree) {
      parts.add("the worktree");
    }

    return "This will delete the stored Agent session data for " + (count == 1 ? "this session" : "these sessions") + ", including " + joinWithAnd(parts) + ". This operation can't be undone.";
  }

  /**
   * The Git Note is left out of the joined list and added as its own sentence. Example: count 1,
   * note, no worktree: "...including settings area and session information. If selected below, the
   * Git Note will also be deleted. This operation can't be undone."
   */
  public static @NotNull String deleteMessageWithNoteOption(int count, boolean hasGitNote, boolean hasWorktree) {
    List<String> parts = new ArrayList<>();
    parts.add("settings area");
    parts.add("session information");
    if (hasWorktree) {
      parts.add("the worktree");
    }

    StringBuilder sb = new StringBuilder();
    sb.append("This will delete the stored Agent session data for ").append(count == 1 ? "this session" : "these sessions")
      .append(", including ").append(joinWithAnd(parts));
    if (hasGitNote) {
      sb.append(". If selected below, ").append(count == 1 ? "the Git Note" : "the Git Notes").append(" will also be deleted");
    }
    sb.append(". This operation can't be undone.");

    return sb.toString();
  }

  public static @NotNull String deleteButtonLabel(int count) {
    return count == 1 ? "Delete Git Note" : "Delete Git Notes";
  }

  public static @NotNull String runningBlockedMessage() {
    return "Deleting the selected Agent session is not possible while the Agent is running.";
  }

  public static @NotNull String stopAgentHint() {
    return "Stop the Agent first, then try deleting the session again.";
  }

  /**
   * Two items join with " and "; three or more use commas with ", and " before the last, e.g. "a,
   * b, and c". Callers always pass at least two parts.
   */
  private static @NotNull String joinWithAnd(@NotNull List<String> parts) {
    if (parts.size() == 1) {
      return parts.getFirst();
    }

    if (parts.size() == 2) {
      return parts.getFirst() + " and " + parts.get(1);
    }

    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < parts.size(); i++) {
      if (i > 0) {
        sb.append(i == parts.size() - 1 ? ", and " : ", ");
      }
      sb.append(parts.get(i));
    }

    return sb.toString();
  }
}
