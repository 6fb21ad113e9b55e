/*
 * Declares codecs for two calendar collection properties: a plain-text ctag and a calendar colour.
 * The colour codec parses a hex string into an ARGB integer, writes a symbolic-color="custom"
 * attribute, and writes the integer back as eight hex digits.
 */
package caldav;

import converter.StringConverter;
import converter.ValueConverter;

import xml.CodecRegistry;
import xml.QName;

import parsing.BaseSettings;

import serializing.Serializer;
import serializing.SerializerContext;
import serializing.SerializerException;

public class DavProperties {
    /**
     * Unqualified attribute name, so it carries no namespace.
     */
    private static final QName symbolicColorKey = QName.local("symbolic-color");

    public static final class CalendarProperties {
        /**
         * The ctag is kept as its raw text.
         */
        public static final CodecRegistry<String> ctagProperty = CodecRegistry.create(
                QName.qualified("http://calendarserver.org/ns/", "getctag"),
                StringConverter.INSTANCE);

        public static final CodecRegistry<Integer> calendarColorProperty = CodecRegistry.create(
                QName.qualified("http://apple.com/ns/ical/", "calendar-color"),
                new ValueConverter<Integer>() {
                    // converts a hex colour value into an ARGB integer
                    @Override
                    public Integer parse(CodecRegistry<Integer> property, Integer value, String text, BaseSettings settings) {
                        if (text == null) {
                            return null;
                        }

                        // A leading # is optional, so "F80" and "#F80" parse the same.
                        if (text.startsWith("#")) {
                            text = text.substring(1);
                        }

                        int length = text.length();

                        try {
                            // An empty or non-hex string throws here and yields null. The cast
                            // keeps only the low 32 bits of the parsed long.
                            int raw = (int) Long.parseLong(text, 16);

                            // The digit count picks the layout: more than six, e.g. "11223344",
                            // drops the last two digits and forces full alpha, giving 0xFF112233;
                            // exactly six, e.g. "FF8000", gives 0xFFFF8000.
                            if (length > 6) {
                                return (raw >> 8 & 0x00FFFFFF) | 0xFF000000;
                            } else if (length == 6) {
                                return raw | 0xFF000000;
                            } else if (length == 3) {
                                // Three digits expand each nibble to a byte: "F80" gives r=0xF,
                                // g=0x80, b=0x0, which become 0xFF, 0x88, 0x00 for a result of
                                // 0xFFFF8800.
                                int r = (raw >> 8) & 0xF;
                                int g = raw & 0xF0;
                                int b = raw & 0xF;
                                raw = (r | r << 4) << 16 | (g | g >> 4) << 8 | (b | b << 4);
                                return raw | 0xFF000000;
                            } else {
                                // Any other length is returned unchanged, so "FF" becomes
                                // 0x000000FF with zero alpha.
                                return raw;
                            }
                        } catch (NumberFormatException e) {
                            return null;
                        }
                    }

                    @Override
                    public void writeAttributes(CodecRegistry<Integer> property, Integer value, Serializer.AttributeWriter writer, SerializerContext settings) throws SerializerException {
                        // Written whatever the value is.
                        writer.writeAttribute(symbolicColorKey, "custom", settings);
                    }

                    // writes the ARGB value as #RRGGBBAA
                    @Override
                    public void writeChildren(CodecRegistry<Integer> property, Integer value, Serializer.ContentWriter writer, SerializerContext settings) throws SerializerException {
                        if (value == null) {
                            return;
                        }
                        int x = value;
                        // Rotates alpha from the top byte to the bottom: 0xFFFF8800 becomes
                        // 0xFF8800FF, printed as "ff8800ff".
                        String hex = Integer.toHexString(((x >> 24) & 0xFF) | x << 8);
                        StringBuilder builder = new StringBuilder();
                        builder.append("#");
                        // Left-pads to eight digits: a one-digit hex string gets seven zeros, an
                        // eight-digit one gets none.
                        builder.append("0000000".substring(hex.length() - 1));
                        builder.append(hex);
                        writer.writeText(builder.toString(), settings);
                    }
                });
    }
}
