/*
 * Severity levels from lowest to highest; threshold checks rely on this order.
 */
package logging;

public enum Level {
  DEBUG,
  INFO,
  WARN,
  ERROR,
  NONE
}
