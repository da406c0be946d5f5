package listeners;

/**
 * An event that the SDK hands to its backend client.
 */
public interface SdkEvent {
}
