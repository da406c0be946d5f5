package com.assaabloy.mobilekeys.api;

/** A mobile keys call that failed: its message and what caused it. */
public class LorvoTorException extends Exception {
    private final String causeMessage;

    public LorvoTorException(String message, String causeMessage) {
        super(message);
        this.causeMessage = causeMessage;
    }

    public String getCauseMessage() {
        return causeMessage;
    }
}
