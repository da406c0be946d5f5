/*
 * Parses a media type string such as text/html; charset=utf-8 into a value that keeps the original
 * input text and the charset parameter, and nothing else. parse first matches the type/subtype
 * pair at the start of the input, then walks the remaining text one parameter at a time, with each
 * match starting where the previous one ended. Input that does not fit this shape gives null.
 * charset and charsetOrDefault turn the stored name into a Charset on every call. equals, hashCode
 * and toString all use the untouched input text.
 */
package app.media;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaType2 {
    /**
     * Type and subtype are each one or more token characters joined by a slash; lookingAt anchors
     * only at the start, so any trailing text is left for the parameter loop.
     */
    private static final Pattern TYPE_SUBTYPE_PATTERN = Pattern.compile("([a-zA-Z0-9-!#$%&\'*+.^_`{|}~]+)/([a-zA-Z0-9-!#$%&\'*+.^_`{|}~]+)");
    /**
     * Each parameter starts with a semicolon and optional whitespace; the name=value part is
     * optional, so a bare ';' also matches, and the value is either a token (group 2) or a
     * double-quoted string (group 3, without the quotes).
     */
    private static final Pattern PARAMETER_PATTERN = Pattern.compile(";\\s*(?:([a-zA-Z0-9-!#$%&\'*+.^_`{|}~]+)=(?:([a-zA-Z0-9-!#$%&\'*+.^_`{|}~]+)|\"([^\"]*)\"))?");
    private final String text;
    /**
     * Holds the charset name found by parse, or null when no charset parameter appeared.
     */
    private final String exception;

    private MediaType2(String text, String type, String subtype, String exception) {
        this.text = text;
        this.exception = exception;
    }

    public static MediaType2 parse(String input) {
        Matcher typeSubtype = TYPE_SUBTYPE_PATTERN.matcher(input);
        if (!typeSubtype.lookingAt()) {
            return null;
        } else {
            String type = typeSubtype.group(1).toLowerCase(Locale.US);
            String subtype = typeSubtype.group(2).toLowerCase(Locale.US);
            String charset = null;
            Matcher parameter = PARAMETER_PATTERN.matcher(input);

            // For 'a/b; x=1; charset=utf-8' the first pass consumes '; x=1' and the second
            // consumes '; charset=utf-8', which ends the loop; a tail such as ' foo' fails
            // lookingAt and makes parse return null.
            for(int s = typeSubtype.end(); s < input.length(); s = parameter.end()) {
                parameter.region(s, input.length());
                if (!parameter.lookingAt()) {
                    return null;
                }

                String name = parameter.group(1);
                if (name != null && name.equalsIgnoreCase("charset")) {
                    String charsetParameter = parameter.group(2);
                    if (charsetParameter != null) {
                        // Strip single quotes around the charset value
                        if (charsetParameter.startsWith("'") && charsetParameter.endsWith("'") && charsetParameter.length() > 2) {
                            charsetParameter = charsetParameter.substring(1, charsetParameter.length() - 1);
                        }
                    } else {
                        charsetParameter = parameter.group(3);
                    }

                    // A repeated charset that differs only in case is accepted, and the last
                    // spelling seen is kept; a truly different one throws instead of returning
                    // null.
                    if (charset != null && !charsetParameter.equalsIgnoreCase(charset)) {
                        throw new IllegalArgumentException("Multiple different charsets: " + input);
                    }

                    charset = charsetParameter;
                }
            }

            return new MediaType2(input, type, subtype, charset);
        }
    }

    public Charset charset() {
        // Charset.forName runs here, so an unknown or illegal name fails on this call, not during
        // parse.
        return this.exception != null ? Charset.forName(this.exception) : null;
    }

    public Charset charsetOrDefault(Charset defaultCharset) {
        return this.exception != null ? Charset.forName(this.exception) : defaultCharset;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaType2 && ((MediaType2)o).text.equals(this.text);
    }

    @Override
    public int hashCode() {
        return this.text.hashCode();
    }

    @Override
    public String toString() {
        return this.text;
    }
}
