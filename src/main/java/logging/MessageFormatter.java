/*
 * Each format overload moves a cursor through the format with one appendArgument call per value,
 * then copies whatever is left. Values beyond the placeholders are dropped, and placeholders
 * beyond the values stay as written.
 */
package logging;

/**
 * Replaces "{}" placeholders in a format string with the given arguments; a placeholder preceded
 * by a backslash is kept literally.
 */
public abstract class MessageFormatter {

  private static final String PLACEHOLDER = "{}";

  public static String format(String format, Object v) {
    StringBuilder builder = new StringBuilder();
    int start = appendArgument(format, 0, v, builder);
    builder.append(format.substring(start));
    return builder.toString();
  }

  public static String format(String format, Object v1, Object v2) {
    StringBuilder builder = new StringBuilder();

    int start = appendArgument(format, 0, v1, builder);
    // For "x={} y={}" with 1 and 2, the first call appends "x=1" and returns 4, the second appends
    // " y=2" and returns 9, and the remaining tail is empty.
    start = appendArgument(format, start, v2, builder);
    builder.append(format.substring(start));

    return builder.toString();
  }

  public static String format(String format, Object... v) {
    StringBuilder builder = new StringBuilder();
    int start = 0;
    for (Object v1 : v) {
      start = appendArgument(format, start, v1, builder);
    }

    builder.append(format.substring(start));

    return builder.toString();
  }

  private static int appendArgument(String format, int start, Object arg, StringBuilder builder) {
    while (start < format.length()) {
      int placeholder = format.indexOf(PLACEHOLDER, start);
      if (placeholder < 0) {
        builder.append(format.substring(start));
        // With no placeholder left, the rest is copied and the cursor moves to the end, so any
        // later values are ignored.
        return format.length();
      }

      int placeholderEnd = placeholder + 2;

      if (placeholder > 0) {
        char prevChar = format.charAt(placeholder - 1);
        // The backslash is dropped and "{}" is kept, and the search goes on: "a\{}b{}" with 1
        // gives "a{}b1".
        if (prevChar == '\\') {
          builder.append(format.substring(start, placeholder - 1));
          builder.append(format.substring(placeholder, placeholderEnd));
          start = placeholderEnd;
          continue;
        }
      }

      builder.append(format.substring(start, placeholder));
      // A null value leaves the placeholder empty instead of printing "null".
      builder.append(arg == null ? "" : arg.toString());
      return placeholderEnd;
    }
    return format.length();
  }
}
