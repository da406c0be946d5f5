// Stand-in for the Seos SDK's reflective factory, which builds a class named by encoded ids. No
// working decoder is written (DEVELOPERS.md): it fails as a missing class does.
package com.assaabloy.mobilekeys.api.internal.factory;

public class ReflectiveFactory {
    public static Object create(Object[] arguments, int first, int second, int third) {
        try {
            return Class.forName("");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
