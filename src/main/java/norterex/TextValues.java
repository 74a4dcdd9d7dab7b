package norterex;

import org.jetbrains.annotations.Nullable;

final class TextValues {
  private TextValues() {
  }

  /**
   * Trims and maps blank to null: "  a " gives "a", while "   ", "" and null give null.
   */
  static @Nullable String trimToNull(@Nullable String value) {
    final String trimmed = value == null ? null : value.trim();
    return trimmed == null || trimmed.isEmpty() ? null : trimmed;
  }
}
