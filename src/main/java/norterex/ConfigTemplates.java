/*
 * Turns a command line template into its list of arguments. A character scan splits the template
 * into words at whitespace outside quotes and drops the quote characters. fill then replaces each
 * ${name} in a finished word with the value the function gives, or with the fallback when the
 * function returns null. placeholder builds the same ${name} form the pattern matches.
 */
package norterex;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Command-line templates: words split at whitespace outside quotes, quotes removed, {@code ${name}} placeholders filled in.
 */
final class ConfigTemplates {
  /**
   * Only ASCII letters are allowed in names, so "${model_x}" is not matched and stays in the word
   * literally.
   */
  private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([A-Za-z]+)}");

  private ConfigTemplates() {
  }

  static @NotNull String placeholder(final @NotNull String name) {
    return "${" + name + "}";
  }

  /**
   * Splits the template into its words and fills each placeholder with its value; a placeholder without value gets the
   * fallback, or fails without one.
   */
  static @NotNull List<String> resolve(final @NotNull String template,
                                       final @NotNull Function<String, String> values,
                                       final @Nullable String fallback) throws ParseException {
    final List<String> words = new ArrayList<>();
    // A null word means the scan is between words; quote is 0 outside quotes and otherwise holds
    // the opening quote character.
    StringBuilder word = null;
    char quote = 0;
    for (int i = 0; i < template.length(); i++) {
      final char c = template.charAt(i);
      // Inside quotes every character is kept, whitespace and the other quote kind included.
      if (quote != 0 && c != quote) {
        word.append(c);
      } else if (quote != 0) {
        // A closing quote ends quoting but not the word, so a"b c"d becomes the single word "ab
        // cd".
        quote = 0;
      } else if (c == '\'' || c == '"') {
        quote = c;
        // An opening quote starts a word even if nothing follows, so '' yields an empty argument.
        word = word != null ? word : new StringBuilder();
      } else if (!Character.isWhitespace(c)) {
        word = (word != null ? word : new StringBuilder()).append(c);
      } else if (word != null) {
        // Whitespace only ends a word when one is open, so runs of spaces add nothing.
        words.add(fill(word.toString(), values, fallback));
        word = null;
      }
    }
    if (quote != 0) {
      // The reported offset is the template's length, as the quote is still open at its end.
      throw new ParseException("Unclosed quote in command line: " + template, template.length());
    }
    if (word != null) {
      words.add(fill(word.toString(), values, fallback));
    }
    return words;
  }

  /**
   * Values are filled in after splitting, so a value with spaces stays one argument, e.g. "-c
   * model=${model}" with model "a b" gives ["-c", "model=a b"].
   */
  private static @NotNull String fill(final @NotNull String word,
                                      final @NotNull Function<String, String> values,
                                      final @Nullable String fallback) throws ParseException {
    final Matcher matcher = PLACEHOLDER.matcher(word);
    final StringBuilder result = new StringBuilder();
    while (matcher.find()) {
      String value = values.apply(matcher.group(1));
      if (value == null && fallback == null) {
        // The offset is the placeholder's position within the word, not within the whole template.
        throw new ParseException("No value for " + matcher.group() + " in command line.", matcher.start());
      }
      // quoteReplacement keeps '$' and '\' in a value literal instead of reading them as group
      // references.
      matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : fallback));
    }
    return matcher.appendTail(result).toString();
  }
}
