package com.belnevio;

/** An {@link InMobileCallback} for calls that answer with bytes. */
public interface InMobileByteArrayCallback extends InMobileCallback<byte[]> {
}
