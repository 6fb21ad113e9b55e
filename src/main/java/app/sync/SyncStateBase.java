package app.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SyncStateContract;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.codec.output.CodecContext;
import app.codec.output.CodecWriter;
import builder.AbstractObjectBuilder;
import builder.ObjectBuilder;
import pull.ObjectPullParser;
import pull.ParserContext;
import pull.ParserException;
import serializer.ObjectSerializer;
import serializer.SerializerContext;
import serializer.SerializerException;
import xml.CodecRegistry;
import xml.ElementContext;
import xml.NamespaceContext;
import xml.QName;

/**
 * Values kept for an account in the sync state row of a provider (the account's row of a {@link SyncStateContract} table). The row's
 * data is an XML document with one element per value, each read and written by the codec it was stored with. Codecs are looked up in
 * the options (or the default context); elements no codec is known for are kept as they are, so values of other codecs survive a
 * write.
 */
public abstract class SyncStateBase
{
	private final static QName ROOT_NAME = QName.get("sync-state");

	/**
	 * The codecs of elements that are kept as they are, one per name, apart from the codecs of the app.
	 */
	private final static ElementContext UNKNOWN_ELEMENTS = new ElementContext();

	private final ContentResolver resolver;
	private final Account account;
	private final Uri uri;
	private NamespaceContext options;

	/**
	 * The stored values by element name, each as its codec and its value; null until loaded.
	 */
	private Map<QName, Entry<?>> stored;

	/**
	 * The values put since the last flush.
	 */
	private final Map<QName, Entry<?>> pending = new LinkedHashMap<QName, Entry<?>>();


	protected SyncStateBase(ContentResolver resolver, Account account, Uri uri)
	{
		this.resolver = resolver;
		this.account = account;
		this.uri = uri;
	}


	/**
	 * Sets the codecs the stored values are read with. Values loaded before are read again.
	 */
	public void setOptions(NamespaceContext options)
	{
		this.options = options;
		this.stored = null;
	}


	/**
	 * The value of the given codec: the one put last, else the stored one, else null.
	 */
	@SuppressWarnings("unchecked")
	public <V> V get(CodecRegistry<V> codec)
	{
		Entry<?> entry = pending.get(codec.qualifiedName);
		if (entry == null)
		{
			entry = stored().get(codec.qualifiedName);
		}
		return entry == null || entry.codec != codec ? null : (V) entry.value;
	}


	/**
	 * The value of the given codec like {@link #get(CodecRegistry)}, but the codec's empty value where there is none.
	 */
	public <V> V sourcesFor(CodecRegistry<V> codec)
	{
		V result = get(codec);
		if (result != null)
		{
			return result;
		}
		ObjectBuilder<V> builder = codec.builder();
		ParserContext context = new parser.BaseSettings(null, options);
		try
		{
			return builder.finish(codec, builder.get(codec, null, context), context);
		}
		catch (ParserException e)
		{
			throw new IllegalStateException("no empty value of " + codec, e);
		}
	}


	/**
	 * Puts a value, to be stored with the next flush. Returns the value it replaces.
	 */
	public <V> V put(CodecRegistry<V> codec, V value)
	{
		V old = get(codec);
		pending.put(codec.qualifiedName, new Entry<V>(codec, value));
		return old;
	}


	/**
	 * Drops the values put since the last flush.
	 */
	public void discard()
	{
		pending.clear();
	}


	/**
	 * Stores the values put, along with the stored ones.
	 */
	public void commit() throws IOException
	{
		flush(options, true);
	}


	/**
	 * Stores the values put, reading and writing with the given codecs. With keepStored the values stored before are kept (where no
	 * new value replaces them), else only the values put are stored.
	 */
	public void flush(NamespaceContext options, boolean keepStored) throws IOException
	{
		if (options != this.options)
		{
			setOptions(options);
		}
		Map<QName, Entry<?>> values = new LinkedHashMap<QName, Entry<?>>();
		if (keepStored)
		{
			values.putAll(stored());
		}
		values.putAll(pending);

		ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
		SerializerContext context = new CodecContext(options);
		CodecWriter writer = new CodecWriter();
		try
		{
			writer.setOutput(context, out, "UTF-8");
			writer.serialize(context, ROOT, values);
		}
		catch (SerializerException e)
		{
			throw new IOException("can't write the sync state of " + account.name, e);
		}
		write(out.toByteArray());
		stored = values;
		pending.clear();
	}


	private Map<QName, Entry<?>> stored()
	{
		if (stored == null)
		{
			stored = load();
		}
		return stored;
	}


	private Map<QName, Entry<?>> load()
	{
		byte[] data = read();
		if (data == null || data.length == 0)
		{
			return new LinkedHashMap<QName, Entry<?>>();
		}
		try
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new ByteArrayInputStream(data), "UTF-8");
			ObjectPullParser objectParser = new ObjectPullParser(parser);
			objectParser.setContext(new Lookup(options));
			Map<QName, Entry<?>> result = objectParser.pull(ROOT, null, null);
			return result == null ? new LinkedHashMap<QName, Entry<?>>() : result;
		}
		catch (XmlPullParserException | IOException | ParserException e)
		{
			throw new IllegalStateException("can't read the sync state of " + account.name, e);
		}
	}


	private String[] selectionArgs()
	{
		return new String[] { account.name, account.type };
	}


	private byte[] read()
	{
		Cursor cursor = resolver.query(uri, new String[] { SyncStateContract.Columns.DATA }, SyncStateContract.Columns.ACCOUNT_NAME + "=? AND "
			+ SyncStateContract.Columns.ACCOUNT_TYPE + "=?", selectionArgs(), null);
		if (cursor == null)
		{
			return null;
		}
		try
		{
			return cursor.moveToFirst() ? cursor.getBlob(0) : null;
		}
		finally
		{
			cursor.close();
		}
	}


	private void write(byte[] data)
	{
		ContentValues values = new ContentValues();
		values.put(SyncStateContract.Columns.DATA, data);
		if (resolver.update(uri, values, SyncStateContract.Columns.ACCOUNT_NAME + "=? AND " + SyncStateContract.Columns.ACCOUNT_TYPE + "=?",
			selectionArgs()) == 0)
		{
			values.put(SyncStateContract.Columns.ACCOUNT_NAME, account.name);
			values.put(SyncStateContract.Columns.ACCOUNT_TYPE, account.type);
			resolver.insert(uri, values);
		}
	}


	/**
	 * A value with the codec that reads and writes it.
	 */
	private final static class Entry<V>
	{
		final CodecRegistry<V> codec;
		final V value;


		Entry(CodecRegistry<V> codec, V value)
		{
			this.codec = codec;
			this.value = value;
		}


		void writeTo(ObjectSerializer.ChildWriter writer, SerializerContext context) throws SerializerException
		{
			writer.writeChild(codec, value, context);
		}
	}


	/**
	 * The document's root: the values by element name.
	 */
	private final static CodecRegistry<Map<QName, Entry<?>>> ROOT = CodecRegistry.register(ROOT_NAME,
		new AbstractObjectBuilder<Map<QName, Entry<?>>>()
		{
			@Override
			public Map<QName, Entry<?>> get(CodecRegistry<Map<QName, Entry<?>>> codec, Map<QName, Entry<?>> recycle, ParserContext context)
			{
				return new LinkedHashMap<QName, Entry<?>>();
			}


			@Override
			public <V> Map<QName, Entry<?>> update(CodecRegistry<Map<QName, Entry<?>>> codec, Map<QName, Entry<?>> object, CodecRegistry<V> property,
				V value, ParserContext context)
			{
				object.put(property.qualifiedName, new Entry<V>(property, value));
				return object;
			}


			@Override
			public void writeChildren(CodecRegistry<Map<QName, Entry<?>>> codec, Map<QName, Entry<?>> object, ObjectSerializer.ChildWriter writer,
				SerializerContext context) throws SerializerException
			{
				for (Entry<?> entry : object.values())
				{
					entry.writeTo(writer, context);
				}
			}
		}, new ElementContext());

	/**
	 * Reads an element no codec is known for: its attributes, its text and its children, as they are.
	 */
	private final static ObjectBuilder<Element> ELEMENT_BUILDER = new AbstractObjectBuilder<Element>()
	{
		@Override
		public Element get(CodecRegistry<Element> codec, Element recycle, ParserContext context)
		{
			return new Element();
		}


		@Override
		public Element update(CodecRegistry<Element> codec, Element object, QName attribute, String value, ParserContext context)
		{
			object.attributes.put(attribute, value);
			return object;
		}


		@Override
		public <V> Element update(CodecRegistry<Element> codec, Element object, CodecRegistry<V> property, V value, ParserContext context)
		{
			object.content.add(new Entry<V>(property, value));
			return object;
		}


		@Override
		public Element update(CodecRegistry<Element> codec, Element object, String text, ParserContext context)
		{
			object.content.add(text);
			return object;
		}


		@Override
		public void writeAttributes(CodecRegistry<Element> codec, Element object, ObjectSerializer.AttributeWriter writer, SerializerContext context)
			throws SerializerException
		{
			for (Map.Entry<QName, String> attribute : object.attributes.entrySet())
			{
				writer.writeAttribute(attribute.getKey(), attribute.getValue(), context);
			}
		}


		@Override
		public void writeChildren(CodecRegistry<Element> codec, Element object, ObjectSerializer.ChildWriter writer, SerializerContext context)
			throws SerializerException
		{
			for (Object content : object.content)
			{
				if (content instanceof Entry)
				{
					((Entry<?>) content).writeTo(writer, context);
				}
				else
				{
					writer.writeText((String) content);
				}
			}
		}
	};


	private final static class Element
	{
		final Map<QName, String> attributes = new LinkedHashMap<QName, String>();
		final List<Object> content = new ArrayList<Object>();
	}


	/**
	 * Finds the codec of an element name in the options, else in the default context, else the codec that keeps the element as it
	 * is.
	 */
	private final static class Lookup implements NamespaceContext
	{
		private final NamespaceContext options;


		Lookup(NamespaceContext options)
		{
			this.options = options;
		}


		@Override
		public <T> CodecRegistry<T> get(QName name)
		{
			CodecRegistry<T> result = options == null ? null : options.<T> get(name);
			if (result == null)
			{
				result = CodecRegistry.DEFAULT.get(name);
			}
			if (result == null)
			{
				synchronized (UNKNOWN_ELEMENTS)
				{
					result = UNKNOWN_ELEMENTS.get(name);
					if (result == null)
					{
						result = CodecRegistry.register(name, ELEMENT_BUILDER, UNKNOWN_ELEMENTS);
					}
				}
			}
			return result;
		}
	}
}
