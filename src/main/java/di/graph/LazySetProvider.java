/*
 * Holds a set of providers and, on the first get, calls each one once and gathers the results into
 * a concurrent set; a provider added after that is resolved at once into the set. get uses a
 * double-checked volatile read so that resolution runs only once, and callers receive an
 * unmodifiable view of the live set.
 */
package di.graph;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import inject.Provider;

class LazySetProvider<T> implements Provider<Set<T>> {
  private volatile Set<T> values = null;
  private volatile Set<Provider<T>> providers =
      Collections.newSetFromMap(new ConcurrentHashMap<Provider<T>, Boolean>());

  LazySetProvider(Collection<Provider<T>> providers) {
    this.providers.addAll(providers);
  }

  static LazySetProvider<?> create(
      Collection<Provider<?>> providers) {
    return new LazySetProvider<>((Set) providers);
  }

  private synchronized void resolveProviders() {
    for (Provider<T> provider : providers) {
      values.add(provider.get());
    }
    // After resolution the provider set is dropped, and addProvider writes straight into values
    // from then on.
    providers = null;
  }

  synchronized void addProvider(Provider<T> value) {
    if (values == null) {
      providers.add(value);
    } else {
      values.add(value.get());
    }
  }

  @Override
  public Set<T> get() {
    if (values == null) {
      synchronized (this) {
        if (values == null) {
          values = Collections.newSetFromMap(new ConcurrentHashMap<T, Boolean>());
          resolveProviders();
        }
      }
    }
    return Collections.<T>unmodifiableSet(values);
  }
}
