package util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;


/**
 * The app's small helpers for strings, hex digests and certificates: quoting and escaping of header and property values, splitting and joining,
 * message digests in hex, and X.509 certificates to and from Base64 (DER).
 */
public final class CertificateUtils
{
	private static final char[] HEX = "0123456789abcdef".toCharArray();


	private CertificateUtils()
	{
	}


	/* ------------------------------------------------------------- strings */

	public static Set<String> asSet(String... values)
	{
		return new HashSet<String>(Arrays.asList(values));
	}


	/**
	 * Removes one pair of surrounding double quotes, e.g. an ETag <code>"abc"</code> becomes <code>abc</code>. <code>null</code> stays
	 * <code>null</code>.
	 */
	public static String unquote(String value)
	{
		if (value == null)
		{
			return null;
		}
		String v = value.trim();
		if (v.length() >= 2 && v.charAt(0) == '"' && v.charAt(v.length() - 1) == '"')
		{
			return v.substring(1, v.length() - 1);
		}
		return v;
	}


	/**
	 * Puts <code>escapeChar</code> in front of each of <code>chars</code> in <code>value</code>. A missing value (a name part a contact doesn't have)
	 * is the empty text.
	 */
	public static String escape(String value, char escapeChar, char... chars)
	{
		if (value == null)
		{
			return "";
		}
		StringBuilder result = new StringBuilder(value.length() + 16);
		for (int i = 0, len = value.length(); i < len; ++i)
		{
			char c = value.charAt(i);
			for (char e : chars)
			{
				if (c == e)
				{
					result.append(escapeChar);
					break;
				}
			}
			result.append(c);
		}
		return result.toString();
	}


	/**
	 * Drops each <code>escape</code> sequence, keeping the character that follows it.
	 */
	public static String unescape(String value, String escape)
	{
		if (value == null || escape == null || escape.length() == 0)
		{
			return value;
		}
		StringBuilder result = new StringBuilder(value.length());
		int len = value.length();
		int elen = escape.length();
		int i = 0;
		while (i < len)
		{
			if (value.startsWith(escape, i) && i + elen < len)
			{
				result.append(value.charAt(i + elen));
				i += elen + 1;
			}
			else if (value.startsWith(escape, i))
			{
				// trailing escape, drop it
				i += elen;
			}
			else
			{
				result.append(value.charAt(i++));
			}
		}
		return result.toString();
	}


	/**
	 * Replaces escaped line breaks with real ones, leaving every other escape pair untouched.
	 */
	public static String replaceLineBreaks(String s)
	{
		StringBuilder sb = new StringBuilder(s.length());
		for (int j = 0; j < s.length(); j++)
		{
			char c = s.charAt(j);
			if (c == '\\' && j + 1 < s.length())
			{
				char next = s.charAt(++j);
				if (next == 'r' && s.startsWith("\\n", j + 1))
				{
					sb.append('\n');
					j += 2;
				}
				else if (next == 'n' || next == 'N')
				{
					sb.append('\n');
				}
				else
				{
					sb.append(c).append(next);
				}
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}


	/**
	 * Splits <code>value</code> at each <code>separator</code> that is not escaped by a backslash. The parts keep their escapes.
	 */
	public static ArrayList<String> split(String value, String separator)
	{
		ArrayList<String> result = new ArrayList<String>();
		if (value == null)
		{
			return result;
		}
		int len = value.length();
		int start = 0;
		int i = 0;
		while (i < len)
		{
			char c = value.charAt(i);
			if (c == '\\')
			{
				i += 2;
				continue;
			}
			if (value.startsWith(separator, i))
			{
				result.add(value.substring(start, i));
				i += separator.length();
				start = i;
				continue;
			}
			++i;
		}
		result.add(value.substring(Math.min(start, len)));
		return result;
	}


	public static String removeAll(String value, String remove)
	{
		return value == null ? null : value.replace(remove, "");
	}


	public static <T> T first(Collection<T> values)
	{
		if (values == null)
		{
			return null;
		}
		Iterator<T> iterator = values.iterator();
		return iterator.hasNext() ? iterator.next() : null;
	}


	/**
	 * Joins the values with <code>separator</code>; <code>null</code> values are written as empty strings.
	 */
	public static String join(String separator, Object... values)
	{
		return join(separator, Arrays.asList(values));
	}


	public static String join(String separator, Iterable<?> values)
	{
		StringBuilder result = new StringBuilder(64);
		boolean first = true;
		for (Object value : values)
		{
			if (!first)
			{
				result.append(separator);
			}
			first = false;
			if (value != null)
			{
				result.append(value);
			}
		}
		return result.toString();
	}


	/**
	 * Joins the bytes as two-digit hex values, e.g. a certificate fingerprint <code>0a:1b:...</code>.
	 */
	public static String join(String separator, byte[] bytes)
	{
		return toHex(separator, bytes);
	}


	/**
	 * Joins the non-empty parts of a structured name in the given order, e.g. vCard N (family;given;additional;prefix;suffix) with order 3, 1, 2, 0, 4.
	 */
	public static String formatName(List<String> parts, String separator, int... order)
	{
		if (parts == null)
		{
			return null;
		}
		StringBuilder result = new StringBuilder(64);
		for (int index : order)
		{
			if (index < parts.size())
			{
				String part = parts.get(index);
				if (part != null && part.trim().length() > 0)
				{
					if (result.length() > 0)
					{
						result.append(separator);
					}
					result.append(part.trim());
				}
			}
		}
		return result.toString();
	}


	public static String formatName(String[] parts, String separator, int... order)
	{
		return parts == null ? null : formatName(Arrays.asList(parts), separator, order);
	}


	/* ---------------------------------------------------------------- hex */

	/**
	 * The digest of the UTF-8 bytes of a string.
	 */
	public static byte[] digest(String algorithm, String value)
	{
		try
		{
			return MessageDigest.getInstance(algorithm).digest(value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new security.DigestFailedException("unknown digest " + algorithm, e);
		}
	}


	public static byte[] digest(String algorithm, byte[] data)
	{
		try
		{
			return MessageDigest.getInstance(algorithm).digest(data);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalArgumentException("unknown digest " + algorithm, e);
		}
	}


	public static String toHex(String separator, byte[] bytes)
	{
		if (bytes == null)
		{
			return null;
		}
		StringBuilder result = new StringBuilder(bytes.length * (2 + separator.length()));
		for (int i = 0; i < bytes.length; ++i)
		{
			if (i > 0)
			{
				result.append(separator);
			}
			result.append(HEX[(bytes[i] >> 4) & 0x0f]).append(HEX[bytes[i] & 0x0f]);
		}
		return result.toString();
	}


	public static String toHexString(String separator, byte[] bytes)
	{
		return toHex(separator, bytes);
	}


	public static String hex(String separator, byte[] bytes)
	{
		return toHex(separator, bytes);
	}


	public static String formatHex(String separator, byte[] bytes)
	{
		return toHex(separator, bytes);
	}


	/* -------------------------------------------------------- certificates */

	/**
	 * @return The DER encoding of the certificate in Base64, or <code>null</code> for <code>null</code>.
	 */
	public static String encodeCertificate(X509Certificate certificate)
	{
		if (certificate == null)
		{
			return null;
		}
		try
		{
			return Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP);
		}
		catch (CertificateEncodingException e)
		{
			throw new IllegalArgumentException("can't encode certificate", e);
		}
	}


	public static String encode(X509Certificate certificate)
	{
		return encodeCertificate(certificate);
	}


	/**
	 * @return The certificate of the given Base64 DER encoding, or <code>null</code> if there is none.
	 * @throws CertificateParseException
	 *         if the data doesn't hold a certificate.
	 */
	public static X509Certificate decodeCertificate(String base64)
	{
		if (base64 == null || base64.length() == 0)
		{
			return null;
		}
		try
		{
			byte[] der = Base64.decode(base64, Base64.DEFAULT);
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
		}
		catch (CertificateException e)
		{
			throw new CertificateParseException("invalid certificate", e);
		}
		catch (IllegalArgumentException e)
		{
			throw new CertificateParseException("invalid certificate encoding", e);
		}
	}


	public static X509Certificate decode(String base64)
	{
		return decodeCertificate(base64);
	}


	public static X509Certificate parse(String base64)
	{
		return decodeCertificate(base64);
	}


	public static X509Certificate parseCertificate(String base64)
	{
		return decodeCertificate(base64);
	}
}
