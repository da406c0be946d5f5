// Stand-in for Flutter's engine (io.flutter.embedding.engine.plugins.activity.ActivityAware):
// the activity hooks the engine calls on a plugin.
package io.flutter.embedding.engine.plugins.activity;

public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
