package lib;

/**
 * The library an ActiveInterface event comes from.
 */
public enum LibSource {
    LibSourceBle,
    LibSourceHce
}
