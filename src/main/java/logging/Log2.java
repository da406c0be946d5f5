/*
 * Each level-named method forwards to the one Logger fetched when the instance is built, choosing
 * logMessage, logParam, log or logVarargs by how many values are passed. Level filtering and
 * formatting are left to that Logger. getDefault uses the no-op factory, so everything it is given
 * is discarded.
 */
package logging;

public final class Log2 {

  private final LoggerFactory.Logger ultimateLogger;

  /**
   * Only the logger is kept; the name and factory arguments are not stored.
   */
  Log2(String name, LoggerFactory ultimate, LoggerFactory.Logger ultimateLogger) {
    this.ultimateLogger = ultimateLogger;
  }

  public static Log2 getDefault() {
    return forName(Loggers.getNopFactory(), "");
  }

  /**
   * The factory is asked for a logger once, here, and every later call on the instance uses that
   * logger.
   */
  public static Log2 forName(LoggerFactory factory, String name) {
    LoggerFactory.Logger logger = factory.getLogger(name);
    return new Log2(name, factory, logger);
  }

  public void debug(Object msg) { ultimateLogger.logMessage(Level.DEBUG, msg); }

  public void debug(String format, Object v) {
    ultimateLogger.logParam(Level.DEBUG, format, v);
  }

  public void debug(String format, Object v1, Object v2) {
    ultimateLogger.log(Level.DEBUG, format, v1, v2);
  }

  public void debug(String format, Object... v) {
    ultimateLogger.logVarargs(Level.DEBUG, format, v);
  }

  public void error(Object msg) { ultimateLogger.logMessage(Level.ERROR, msg); }

  public void error(String format, Object v) {
    ultimateLogger.logParam(Level.ERROR, format, v);
  }

  /**
   * error has no two-value overload, so a call with two values also goes through logVarargs.
   */
  public void error(String format, Object... v) {
    ultimateLogger.logVarargs(Level.ERROR, format, v);
  }

  public void info(Object msg) { ultimateLogger.logMessage(Level.INFO, msg); }

  public void info(String format, Object v) {
    ultimateLogger.logParam(Level.INFO, format, v);
  }

  public void warn(Object msg) { ultimateLogger.logMessage(Level.WARN, msg); }

  public void warn(String format, Object v) {
    ultimateLogger.logParam(Level.WARN, format, v);
  }

  public void warn(String format, Object v1, Object v2) {
    ultimateLogger.log(Level.WARN, format, v1, v2);
  }

  public void warn(String format, Object... v) {
    ultimateLogger.logVarargs(Level.WARN, format, v);
  }
}
