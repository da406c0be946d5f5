package com.belnevio;

/** An {@link InMobileCallback} for calls that answer with a map. */
public interface InMobileStringObjectMapCallback extends InMobileCallback<java.util.Map<String, Object>> {
}
