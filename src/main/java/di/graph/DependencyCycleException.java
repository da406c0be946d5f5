/*
 * Graph error raised by the validator; it keeps the component list it is given and names every
 * entry in its message.
 */
package di.graph;

import java.util.Arrays;
import java.util.List;

/**
 * 依赖循环异常
 */
public class DependencyCycleException extends GraphException {
  private final List<Component<?>> cycle;
  public DependencyCycleException(List<Component<?>> cycle) {
    super("Dependency cycle detected: " + Arrays.toString(cycle.toArray()));
    this.cycle = cycle;
  }
}
