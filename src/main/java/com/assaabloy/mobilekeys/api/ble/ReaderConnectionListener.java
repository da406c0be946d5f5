package com.assaabloy.mobilekeys.api.ble;

/** Hears of reader connections opened, closed and failed. */
public interface ReaderConnectionListener {
    void onReaderConnectionOpened(Reader reader, OpeningType openingType);

    void onReaderConnectionClosed(Reader reader, OpeningResult result);

    void onReaderConnectionFailed(Reader reader, OpeningType openingType, OpeningStatus status);
}
