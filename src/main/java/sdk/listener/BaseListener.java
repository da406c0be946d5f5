package sdk.listener;

/**
 * What the SDK's listeners share: EventDispatcher keeps tag and reader listeners of either kind
 * in one list.
 */
public interface BaseListener {
}
