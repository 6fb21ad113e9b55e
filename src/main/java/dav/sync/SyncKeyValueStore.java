/*
 * Keeps typed values under CodecRegistry keys in one map and converts the whole map to and from
 * XML bytes, optionally gzip-compressed. serialize writes the map as a single PENDING_OPERATIONS
 * element. deserialize detects gzip from the leading bytes, pulls that element back and replaces
 * the map wholesale. get and put are the only typed access, so the type of each stored value
 * depends on how it was put or loaded.
 */
package dav.sync;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pull.ObjectPullException;
import pull.ObjectPullParser;
import pull.PullContext;
import serializer.ObjectSerializer;
import serializer.SerializerContext;
import serializer.SerializerException;
import xml.CodecRegistry;
import xml.NamespaceContext;

public class SyncKeyValueStore
{
	/**
	 * Reassigned wholesale by deserialize; the initial capacity of 10 is only a sizing hint.
	 */
	private Map<CodecRegistry<?>, Object> values = new HashMap<CodecRegistry<?>, Object>(10);

	/**
	 * Shared by every instance and passed to each pull call in deserialize.
	 */
	private final static PullContext valueCodec = new PullContext();


	/**
	 * The cast is unchecked: type agreement rests on put pairing each key with a value of its own
	 * type, or on what deserialize loaded, and a mismatch surfaces only where the caller uses the
	 * result.
	 */
	public <V> V get(CodecRegistry<V> key)
	{
		return (V) values.get(key);
	}


	/**
	 * Closing out before toByteArray matters when compressed, because the gzip trailer is only
	 * written to baos on close.
	 */
	public byte[] serialize(NamespaceContext namespaceContext, boolean compressed) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream(10240);
		OutputStream out = compressed ? new GZIPOutputStream(baos) : baos;
		try
		{
			SerializerContext writer = new SerializerContext(namespaceContext);
			ObjectSerializer serializer = new ObjectSerializer();

			for (CodecRegistry<?> key : values.keySet())
			{
				// Every key in the map is handed to the serializer before the output is set, so
				// all keys are registered before any writing starts.
				serializer.prepare(writer, key);
			}

			serializer.setOutput(writer, out, "UTF-8");
			// serialize potential pending operations
			serializer.serialize(writer, SyncKeys.PENDING_OPERATIONS, values);
			out.flush();
			out.close();
		}
		catch (SerializerException e)
		{
			// The serializer failure is kept as the cause, so callers see only IOException.
			throw (IOException) new IOException("can't persist operations").initCause(e);
		}
		finally
		{
			out.close();
		}

		return baos.toByteArray();
	}


	public <V> V put(CodecRegistry<V> key, V value)
	{
		return (V) values.put(key, value);
	}


	public int size()
	{
		return values == null ? 0 : values.size();
	}


	/**
	 * Null data leaves the current contents untouched and still returns this. Otherwise the pulled
	 * map replaces the existing one rather than merging with it.
	 */
	public SyncKeyValueStore deserialize(NamespaceContext namespaceContext, byte[] data) throws IOException
	{
		if (data != null)
		{
			InputStream in = new ByteArrayInputStream(data);
			try
			{
				// GZIP_MAGIC is 0x8b1f, and its low byte comes first in the stream, so the check
				// compares byte 0 with 0x1F and byte 1 with 0x8B. Input of two bytes or fewer is
				// read as plain XML.
				if (data.length > 2 && data[0] == (byte) GZIPInputStream.GZIP_MAGIC && data[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8))
				{
					/*
					 * data has a GZIP magic number, the first 2 bytes are: 1F 8B
					 */
					in = new GZIPInputStream(in);
				}
				XmlPullParserFactory xppFactory = XmlPullParserFactory.newInstance();
				xppFactory.setNamespaceAware(true);
				XmlPullParser xpp = xppFactory.newPullParser();
				// UTF-8 matches the encoding serialize writes with.
				xpp.setInput(in, "UTF-8");
				ObjectPullParser localNamespaceContext = new ObjectPullParser(xpp);
				localNamespaceContext.setNamespaceContext(namespaceContext);
				values = localNamespaceContext.pull(SyncKeys.PENDING_OPERATIONS, null, valueCodec);

			}
			catch (XmlPullParserException | ObjectPullException e)
			{
				// Parser failures are wrapped the same way as serializer failures, so callers need
				// only one catch.
				throw (IOException) new IOException("can't read operations").initCause(e);
			}
			finally
			{
				in.close();
			}
		}

		return this;
	}


	/**
	 * Equality depends only on the map contents, so two stores loaded from the same bytes compare
	 * equal whenever their values do.
	 */
	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof SyncKeyValueStore))
		{
			return false;
		}

		return values.equals(((SyncKeyValueStore) other).values);
	}
}
