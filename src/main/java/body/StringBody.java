/*
 * Turns character data into a request body by encoding it to bytes and delegating to
 * ByteArrayBody. The charset is looked up on the content type with "utf-8" passed as the default.
 */
package body;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import mediatype.MediaType;
import single.ValueSource;

public final class StringBody extends DelegatingBody {
    public StringBody(
            MediaType contentType,
            ValueSource<CharSequence> string
    ) {
        // The string source is read and encoded lazily, each time ByteArrayBody asks for its
        // bytes.
        super(new ByteArrayBody(
                contentType,
                () -> encode(string, contentType)));
    }

    private static byte[] encode(ValueSource<CharSequence> string, MediaType contentType) {
        try {
            return string.value()
                    .toString()
                    .getBytes(contentType.charset("utf-8"));
        } catch (UnsupportedEncodingException ex) {
            // getBytes(String) declares a checked exception, so an unknown charset name is
            // rethrown unchecked with that name in the message.
            throw new RuntimeException(String.format(
                    Locale.ENGLISH,
                    "Encoding %s not supported by runtime",
                    contentType.charset("utf-8")),
                    ex);
        }
    }
}
