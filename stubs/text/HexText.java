// Stand-in for the text library's hexadecimal text of bytes: two lower-case hex digits per byte.
package text;

public final class HexText implements CharSequence
{
    private final static char[] DIGITS = "0123456789abcdef".toCharArray();

    private final byte[] bytes;


    public HexText(byte[] bytes)
    {
        this.bytes = bytes;
    }


    @Override
    public int length()
    {
        return bytes.length * 2;
    }


    @Override
    public char charAt(int index)
    {
        int b = bytes[index / 2] & 0xff;
        return DIGITS[index % 2 == 0 ? b >>> 4 : b & 0x0f];
    }


    @Override
    public CharSequence subSequence(int start, int end)
    {
        return toString().subSequence(start, end);
    }


    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder(length());
        for (int i = 0; i < length(); ++i)
        {
            result.append(charAt(i));
        }
        return result.toString();
    }
}
