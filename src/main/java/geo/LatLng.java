/*
 * A protobuf lite message with two double fields, latitude as field 1 and longitude as field 2.
 * Outside code can only read the values; they are set through the Builder, which copies the
 * message before each change. The protobuf runtime drives the class through dynamicMethod, which
 * supplies new instances, builders, the field layout, the shared default instance and a lazily
 * created parser.
 */
package geo;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

public final class LatLng extends
    GeneratedMessageLite<LatLng, LatLng.Builder> implements MessageLiteOrBuilder {
  /**
   * Private, so instances come only from the static block and from dynamicMethod.
   */
  private LatLng() {}
  public static final int LATITUDE_FIELD_NUMBER = 1;
  /**
   * Defaults to 0.0 until a Builder sets it.
   */
  private double latitude_;
  /**
   * <code>double latitude = 1;</code>
   * @return The latitude.
   */
  public double getLatitude() {
    return latitude_;
  }
  /**
   * <code>double latitude = 1;</code>
   * @param value The latitude to set.
   */
  private void setLatitude(double value) {
    
    // Reachable only through Builder.setLatitude, which copies the instance first.
    latitude_ = value;
  }
  public static final int LONGITUDE_FIELD_NUMBER = 2;
  private double longitude_;
  /**
   * <code>double longitude = 2;</code>
   * @return The longitude.
   */
  public double getLongitude() {
    return longitude_;
  }
  /**
   * <code>double longitude = 2;</code>
   * @param value The longitude to set.
   */
  private void setLongitude(double value) {
    
    // Reachable only through Builder.setLongitude, which copies the instance first.
    longitude_ = value;
  }

  public static LatLng getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  /**
   * The cast holds because dynamicMethod answers NEW_BUILDER with a LatLng.Builder.
   */
  public static LatLng.Builder newBuilder() {
    return (LatLng.Builder) DEFAULT_INSTANCE.createBuilder();
  }

  @java.lang.Override
  protected final Object dynamicMethod(
      GeneratedMessageLite.MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
    case NEW_MUTABLE_INSTANCE: {
      return new LatLng();
    }
    case NEW_BUILDER: {
      return new LatLng.Builder();
    }
    // The names in objects must match the private field names, because the runtime uses them to
    // find the fields.
    case BUILD_MESSAGE_INFO: {
        Object[] objects = new Object[] {
          "latitude_",
          "longitude_",
        };
        String info =
            "";
        return GeneratedMessageLite.newMessageInfo(
            DEFAULT_INSTANCE, info, objects);
    }
    case GET_DEFAULT_INSTANCE: {
      return DEFAULT_INSTANCE;
    }
    // Double-checked locking: PARSER is volatile, and the second read inside the lock keeps two
    // threads from each installing a parser.
    case GET_PARSER: {
      Parser<LatLng> parser = PARSER;
      if (parser == null) {
        synchronized (LatLng.class) {
          parser = PARSER;
          if (parser == null) {
            parser =
                new GeneratedMessageLite.DefaultInstanceBasedParser<LatLng>(DEFAULT_INSTANCE);
            PARSER = parser;
          }
        }
      }
      return parser;
    }
    // Returns 1, meaning always initialized, since the message has no required fields.
    case GET_MEMOIZED_IS_INITIALIZED: {
      return (byte) 1;
    }
    // Nothing is stored, because the initialized state never changes.
    case SET_MEMOIZED_IS_INITIALIZED: {
      return null;
    }
    }
    // Reached for any method value that no case above handles.
    throw new UnsupportedOperationException();
  }


  private static final LatLng DEFAULT_INSTANCE;
  static {
    LatLng defaultInstance = new LatLng();
    DEFAULT_INSTANCE = defaultInstance;
    // Registers the default instance with the runtime so it can be looked up by class.
    GeneratedMessageLite.registerDefaultInstance(
      LatLng.class, defaultInstance);
  }

  private static volatile Parser<LatLng> PARSER;

  public static final class Builder extends
      GeneratedMessageLite.Builder<
        LatLng, Builder> implements MessageLiteOrBuilder {

    /**
     * Starts from the shared default instance, which copyOnWrite replaces before the first change.
     */
    private Builder() {
      super(DEFAULT_INSTANCE);
    }

    /**
     * <code>double latitude = 1;</code>
     * @param value The latitude to set.
     * @return This builder for chaining.
     */
    public Builder setLatitude(double value) {
      // copyOnWrite gives the builder its own instance before the change, so messages already
      // built from it keep their values.
      copyOnWrite();
        ((LatLng) instance).setLatitude(value);
      return this;
    }

    /**
     * <code>double longitude = 2;</code>
     * @param value The longitude to set.
     * @return This builder for chaining.
     */
    public Builder setLongitude(double value) {
      // Same copy step as setLatitude, so earlier built messages are untouched.
      copyOnWrite();
        ((LatLng) instance).setLongitude(value);
      return this;
    }

  }



}
