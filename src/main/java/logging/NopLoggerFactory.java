/*
 * Factory whose loggers are all one shared instance that ignores every call and reports every
 * level disabled; the requested name is ignored.
 */
package logging;

final class NopLoggerFactory implements LoggerFactory {

  static NopLoggerFactory INSTANCE = new NopLoggerFactory();

  private NopLoggerFactory() {}

  @Override
  public Logger getLogger(String name) {
    return NopLogger.INSTANCE;
  }

  private static final class NopLogger implements Logger {

    static NopLogger INSTANCE = new NopLogger();

    @Override
    public void log(Level level, String format, Object v1, Object v2) {}

    @Override
    public void logParam(Level level, String format, Object v) {}

    @Override
    public void logVarargs(Level level, String format, Object... v) {}

    @Override
    public void logMessage(Level level, Object msg) {}

    @Override
    public boolean isEnabled(Level level) {
      // Returning false for every level makes a FilteringLogger wrapped around this logger stop
      // all calls in its own isEnabled check.
      return false;
    }
  }
}
