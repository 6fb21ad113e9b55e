package core;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Writes content lines, folded after 75 octets (RFC 5545, section 3.1; RFC 6350, section 3.2) and terminated by CRLF.
 */
public class ContentWriter
{
	private final static int MAX_OCTETS = 75;

	private final OutputStream out;

	private final Charset charset;


	public ContentWriter(OutputStream out, String charset)
	{
		this.out = out;
		this.charset = Charset.forName(charset);
	}


	/**
	 * Writes one unfolded line. Long lines are folded without splitting a multi-byte character.
	 */
	public void writeLine(String line) throws IOException
	{
		int lineOctets = 0;
		int limit = MAX_OCTETS;
		for (int i = 0, len = line.length(); i < len;)
		{
			int cp = line.codePointAt(i);
			int n = Character.charCount(cp);
			byte[] bytes = line.substring(i, i + n).getBytes(charset);
			if (lineOctets + bytes.length > limit)
			{
				out.write('\r');
				out.write('\n');
				out.write(' ');
				lineOctets = 0;
				// the leading space counts, so continuation lines hold 74 octets of content
				limit = MAX_OCTETS - 1;
			}
			out.write(bytes);
			lineOctets += bytes.length;
			i += n;
		}
		out.write('\r');
		out.write('\n');
	}


	public void flush() throws IOException
	{
		out.flush();
	}
}
