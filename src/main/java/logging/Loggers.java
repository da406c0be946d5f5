/*
 * Static helpers that return the shared no-op factory and add a level threshold to a factory
 * unless it carries the FilteredLoggerFactory marker.
 */
package logging;

public abstract class Loggers {

  public static LoggerFactory withThreshold(LoggerFactory delegate, Level threshold) {
    return delegate instanceof LoggerFactory.FilteredLoggerFactory
        ? delegate
        : new FilteringLoggerFactory(delegate, threshold);
  }

  public static LoggerFactory getNopFactory() {
    return NopLoggerFactory.INSTANCE;
  }
}
