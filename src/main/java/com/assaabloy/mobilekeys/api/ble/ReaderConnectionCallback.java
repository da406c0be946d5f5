package com.assaabloy.mobilekeys.api.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Hands the reader connection events that the reader connection controller broadcasts in this
 * app to a listener.
 */
public class ReaderConnectionCallback {
    public static final String ACTION = "com.assaabloy.mobilekeys.api.ble.READER_CONNECTION";
    public static final String EXTRA_EVENT = "event";
    public static final String EXTRA_READER = "reader";
    public static final String EXTRA_OPENING_TYPE = "openingType";
    public static final String EXTRA_OPENING_STATUS = "openingStatus";
    public static final String EXTRA_STATUS_PAYLOAD = "statusPayload";

    private final Context context;
    private BroadcastReceiver receiver;

    public ReaderConnectionCallback(Context context) {
        this.context = context.getApplicationContext();
    }

    public void registerReceiver(final ReaderConnectionListener listener) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context received, Intent intent) {
                Reader reader = new Reader(intent.getStringExtra(EXTRA_READER));
                String type = intent.getStringExtra(EXTRA_OPENING_TYPE);
                String status = intent.getStringExtra(EXTRA_OPENING_STATUS);
                OpeningType openingType = type == null ? null : OpeningType.valueOf(type);
                OpeningStatus openingStatus = status == null ? null : OpeningStatus.valueOf(status);
                String event = intent.getStringExtra(EXTRA_EVENT);
                if ("opened".equals(event)) {
                    listener.onReaderConnectionOpened(reader, openingType);
                } else if ("closed".equals(event)) {
                    listener.onReaderConnectionClosed(reader, new OpeningResult(openingStatus,
                            intent.getByteArrayExtra(EXTRA_STATUS_PAYLOAD)));
                } else if ("failed".equals(event)) {
                    listener.onReaderConnectionFailed(reader, openingType, openingStatus);
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION);
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before API 33 only a broadcast from a holder of this app's own signature permission
            // (declared in the manifest) reaches the receiver.
            context.registerReceiver(receiver, filter,
                    context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    public void unregisterReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
