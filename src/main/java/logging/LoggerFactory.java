/*
 * Hands out named Loggers; each Logger takes a level with either a ready message or a format plus
 * one, two or many values, and reports per level whether output is enabled.
 */
package logging;

public interface LoggerFactory {

  /**
   * Marker: Loggers.withThreshold returns factories that implement it unchanged instead of
   * wrapping them.
   */
  interface FilteredLoggerFactory {}

  interface Logger {

    void log(Level level, String format, Object v1, Object v2);

    void logParam(Level level, String format, Object v);

    void logVarargs(Level level, String format, Object... v);

    void logMessage(Level level, Object msg);

    boolean isEnabled(Level level);
  }

  Logger getLogger(String name);
}
