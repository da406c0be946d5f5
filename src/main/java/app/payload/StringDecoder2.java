package app.payload;

/**
 * Decodes a string with two character keys.
 */
public abstract class StringDecoder2 {
    public abstract String decode(String encodedString, char key1, char key2);
}
