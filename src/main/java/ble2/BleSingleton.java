package ble2;

/*
 * This is just a simple Singleton class.
 * No need to care about this Singleton.
 */
public final class BleSingleton  {

    private static BleSingleton instance;

    protected BleSingleton() { }

    //create the singeton
    public static synchronized BleSingleton getInstance() {

        // synchronized keeps concurrent first calls from creating two instances.
        if(instance == null) {
            instance = new BleSingleton();
        }

        return instance;
    }
}
