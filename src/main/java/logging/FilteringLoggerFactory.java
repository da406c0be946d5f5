/*
 * Wraps another LoggerFactory so that each logger it hands out drops calls below a minimum Level
 * before they reach the wrapped logger. getLogger asks the delegate factory for the named logger
 * and wraps it. Every log method first runs isEnabled, which needs both the threshold and the
 * wrapped logger to allow the level.
 */
package logging;

class FilteringLoggerFactory implements LoggerFactory {

  final LoggerFactory delegate;

  private final Level threshold;

  public FilteringLoggerFactory(LoggerFactory delegate, Level threshold) {
    this.delegate = delegate;
    // A null threshold becomes DEBUG, the lowest level, so only the wrapped logger's own isEnabled
    // decides.
    this.threshold = threshold == null ? Level.DEBUG : threshold;
  }

  @Override
  public Logger getLogger(String name) {
    return new FilteringLogger(delegate.getLogger(name));
  }

  private class FilteringLogger implements Logger {

    private final Logger delegate;

    public FilteringLogger(Logger delegate) {
      this.delegate = delegate;
    }

    @Override
    public void log(Level level, String format, Object v1, Object v2) {
      if (isEnabled(level)) {
        delegate.log(level, format, v1, v2);
      }
    }

    @Override
    public void logParam(Level level, String format, Object v) {
      if (isEnabled(level)) {
        delegate.logParam(level, format, v);
      }
    }

    @Override
    public void logVarargs(Level level, String format, Object... v) {
      if (isEnabled(level)) {
        delegate.logVarargs(level, format, v);
      }
    }

    @Override
    public void logMessage(Level level, Object msg) {
      if (isEnabled(level)) {
        delegate.logMessage(level, msg);
      }
    }

    @Override
    public boolean isEnabled(Level level) {
      // Enum compareTo follows declaration order: with a WARN threshold, INFO (ordinal 1) is below
      // WARN (ordinal 2) and is dropped, while ERROR passes if the wrapped logger also allows it.
      return threshold.compareTo(level) <= 0 && delegate.isEnabled(level);
    }
  }
}
