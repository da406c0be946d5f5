package com.belnevio;

/** An {@link InMobileCallback} for calls that answer with a root log. */
public interface InMobileRootLogCallback extends InMobileCallback<RootLog> {
}
