/*
 * Checks component bindings for more than one scoped provider of a type and for dependency cycles.
 * buildGraph turns each binding into a node, files it under a key for each type it provides plus
 * its scope flag, and links each node to the providers of its required dependencies. validate then
 * peels off nodes in Kahn style, starting from nodes nothing depends on. If it peels fewer nodes
 * than there are bindings, it throws the nodes still caught between edges in a
 * DependencyCycleException.
 */
package di.graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Validates a list of bindings, ensuring that no two conflicting bindings are defined
 * and that the bindings contain no dependency cycle.
 *
 * 验证绑定列表，确保不定义两个冲突的绑定，并且绑定之间不存在依赖循环。
 */
class DependencyGraphValidator {
  /**
   * Example: A needs only B. A has no dependents, so it is ready. Visiting A removes it from B's
   * dependents, so B becomes ready. Two visits equal two bindings, and the method returns. If A
   * and B need each other, neither is ever ready, the count stays zero, and both are reported.
   */
  static void validate(List<Component<?>> bindings) {
    Set<Node> allNodes = buildGraph(bindings);
    Set<Node> readyNodes = getRootNodes(allNodes);

    int visitedNodes = 0;
    while (!readyNodes.isEmpty()) {
      // Any ready node may be taken; the order does not change the final count.
      Node anyReadyNode = readyNodes.iterator().next();
      readyNodes.remove(anyReadyNode);
      visitedNodes++;
      for (Node traversableNode : anyReadyNode.getDependencies()) {
        traversableNode.removeDependent(anyReadyNode);
        if (traversableNode.hasNoDependents()) {
          readyNodes.add(traversableNode);
        }
      }
    }
    if (visitedNodes == bindings.size()) {
      return;
    }
    List<Component<?>> cycle = new ArrayList<>();
    for (Node node : allNodes) {
      // A node left with no dependents, or with no dependencies, is skipped; the rest still sit
      // between edges that were never removed.
      if (node.hasNoDependents() || node.hasNoDependencies()) {
        continue;
      }
      cycle.add(node.getBinding());
    }
    throw new DependencyCycleException(cycle);
  }

  private static Set<Node> getRootNodes(Set<Node> allNodes) {
    Set<Node> readyNodes = new HashSet<>();
    for (Node node : allNodes) {
      if (node.hasNoDependents()) {
        readyNodes.add(node);
      }
    }
    return readyNodes;
  }

  private static Set<Node> buildGraph(List<Component<?>> bindings) {
    Map<NodeKey, Set<Node>> graph = new HashMap<>(bindings.size());
    for (Component<?> binding : bindings) {
      Node node = new Node(binding);
      for (Class<?> key : binding.getProvidedTypes()) {

        // A scoped binding gets a key with unscoped false, so scoped and unscoped providers of one
        // type live under separate keys.
        NodeKey nodeKey = new NodeKey(key, !binding.isScoped());
        if (!graph.containsKey(nodeKey)) {
          graph.put(nodeKey, new HashSet<Node>());
        }
        Set<Node> nodes = graph.get(nodeKey);
        // Only scoped keys reject a second provider; an unscoped key collects every node that
        // offers that type.
        if (!nodes.isEmpty() && !nodeKey.unscoped) {
          throw new IllegalArgumentException(
              String.format("Multiple components provide %s.", key));
        }
        nodes.add(node);
      }
    }
    for (Set<Node> nodes : graph.values()) {
      for (Node node : nodes) {
        for (Dependency dep : node.getBinding().getDependencies()) {
          if (!dep.isRequired()) {
            continue;
          }
          // A required dependency is matched on both type and scope flag, and it links to every
          // provider stored under that key.
          Set<Node> sources = graph.get(new NodeKey(dep.getType(), dep.isUnscoped()));
          // no component in the list provides this dependency
          if (sources == null) {
            continue;
          }
          for (Node source : sources) {
            node.addDependency(source);
            source.addDependent(node);
          }
        }
      }
    }
    // A binding with several provided types shares one Node across keys, and Node keeps identity
    // equality, so this set holds that Node once.
    HashSet<Node> allNodes = new HashSet<>();
    for (Set<Node> nodes : graph.values()) {
      allNodes.addAll(nodes);
    }
    return allNodes;
  }

  private static class Node {
    private final Set<Node> dependencies = new HashSet<>();
    private final Set<Node> dependents = new HashSet<>();
    private final Component<?> binding;

    Node(Component<?> binding) {
      this.binding = binding;
    }

    void addDependency(Node node) {
      this.dependencies.add(node);
    }

    void addDependent(Node node) {
      this.dependents.add(node);
    }

    Component<?> getBinding() {
      return binding;
    }

    Set<Node> getDependencies() {
      return dependencies;
    }

    boolean hasNoDependencies() {
      return dependencies.isEmpty();
    }

    boolean hasNoDependents() {
      return dependents.isEmpty();
    }

    void removeDependent(Node node) {
      dependents.remove(node);
    }
  }

  private static class NodeKey {
    private final Class<?> type;
    private final boolean unscoped;

    @Override
    public boolean equals(Object o) {
      return o instanceof  NodeKey &&
        ((NodeKey)o).type.equals(this.type) &&
        ((NodeKey)o).unscoped == this.unscoped;
    }

    @Override
    public int hashCode() {
      return (1000003 * (type.hashCode() ^ 1000003)) ^ (Boolean.valueOf(unscoped).hashCode());
    }

    private NodeKey(Class<?> type, boolean unscoped) {
      this.type = type;
      this.unscoped = unscoped;
    }
  }
}
