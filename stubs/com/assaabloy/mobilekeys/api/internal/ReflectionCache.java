// Stand-in for the Seos SDK's hidden-name resolver, which the first commit doesn't hold: it turns
// encoded ids into the classes LorvoTorApi calls reflectively. No working decoder is written
// (DEVELOPERS.md): every lookup fails as a missing class does.
package com.assaabloy.mobilekeys.api.internal;

import java.util.HashMap;
import java.util.Map;

public final class ReflectionCache {
    public static final Map<Object, Object> memberCache = new HashMap<>();
    public static final Map<Object, Object> methodCache = new HashMap<>();

    private ReflectionCache() {
    }

    public static Object resolveClass(char key, int offset, int length) throws ClassNotFoundException {
        return Class.forName("");
    }

    public static Object loadClass(char key, int offset, int length) throws ClassNotFoundException {
        return Class.forName("");
    }
}
