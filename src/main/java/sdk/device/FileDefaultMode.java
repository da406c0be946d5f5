package sdk.device;

/**
 * Which default a file is set as: its project's, or the device's.
 */
public enum FileDefaultMode {
    PROJECT_DEFAULT,
    GLOBAL_DEFAULT
}
