/*
 * Registers the XML codecs used to store address books. ENTRY holds one key and value as a key
 * attribute with either text or a null marker child. VALUES collects entries into ContentValues,
 * ADDRESSBOOK delegates to AddressBook.SERIALIZER, and ADDRESSBOOKS gathers address books into a
 * sparse array keyed by id. Inner elements are parsed first and handed to the parent's addChild,
 * and values are written with toString, so every value comes back as a string: Integer 1 is read
 * back as "1".
 */
package org.dmfs.android.provider.addressbooks;

import android.content.ContentValues;

import androidx.collection.SparseArrayCompat;

import java.util.Map.Entry;

import builder.AbstractXmlObjectBuilder;
import builder.DavNamespace;
import parser.BaseSettings;
import parser.ParserException;
import serializer.SerializerContext;
import serializer.SerializerException;
import serializer.XmlSerializer;
import xml.CodecRegistry;
import xml.QName;

public class AddressBookSchema
{

	/**
	 * Name of the attribute that carries an entry's key.
	 */
	static final QName KEY = QName.get("key");

	/**
	 * Written as an empty child for null values, so a null value and an empty string stay distinct
	 * after writing and reading.
	 */
	static final CodecRegistry<QName> NULL_ELEMENT = CodecRegistry.register(QName.get("http://dmfs.org/ns/addressbookprovider", "null"), DavNamespace.QNAME_BUILDER);

	/**
	 * Codec for parsing a key value pair, that is {@link Entry#getKey()} provides the key and the instance's value is the value.
	 */
	static final CodecRegistry<Entry<String, Object>> ENTRY = CodecRegistry.register(QName.get("http://dmfs.org/ns/addressbookprovider", "entry"),
		new AbstractXmlObjectBuilder<Entry<String, Object>>()
		{

			@Override
			public Entry<String, Object> addText(CodecRegistry<Entry<String, Object>> codecRegistry, Entry<String, Object> instance, String content, BaseSettings settings)
				throws ParserException
			{
				// addAttribute put the key into the settings state, so the key attribute must be
				// seen before the text.
				Object key = settings.getState();
				if (key == null)
				{
					throw new ParserException("An entry must have a key.");
				}
				return new KeyValueEntry(key.toString(), content);
			}


			@Override
			public <V> Entry<String, Object> addChild(CodecRegistry<Entry<String, Object>> codecRegistry, Entry<String, Object> instance, CodecRegistry<V> childCodecRegistry,
				V value, BaseSettings settings) throws ParserException
			{
				// The null marker is the only child allowed; any other child fails the parse.
				if (childCodecRegistry != NULL_ELEMENT)
				{
					throw new ParserException("Illegal child element: " + childCodecRegistry);
				}

				Object key = settings.getState();
				if (key == null)
				{
					throw new ParserException("An entry must have a key.");
				}

				// An entry with the marker child gets a null value.
				return new KeyValueEntry(key.toString(), null);
			}


			@Override
			public Entry<String, Object> addAttribute(CodecRegistry<Entry<String, Object>> codecRegistry, Entry<String, Object> instance, QName elementName, String content,
				BaseSettings settings)
			{
				// Other attributes are ignored and leave the state untouched.
				if (elementName == KEY)
				{
					settings.setState(content);
				}

				return instance;
			}


			@Override
			public void writeAttributes(CodecRegistry<Entry<String, Object>> codecRegistry, Entry<String, Object> obj, XmlSerializer.AttributeWriter writer, SerializerContext context) throws SerializerException
			{
				writer.writeAttribute(KEY, obj.getKey(), context);
			}


			@Override
			public void writeChildren(CodecRegistry<Entry<String, Object>> codecRegistry, Entry<String, Object> obj, XmlSerializer.ChildWriter writer, SerializerContext context) throws SerializerException
			{
				// A null value becomes the marker child and anything else becomes the text of its
				// toString.
				if (obj.getValue() == null)
				{
					writer.writeChild(NULL_ELEMENT, null, context);
				}
				else
				{
					writer.writeText(obj.getValue().toString(), context);
				}
			}
		});

	static final CodecRegistry<ContentValues> VALUES = CodecRegistry.register(QName.get("http://dmfs.org/ns/addressbookprovider", "values"),
		new AbstractXmlObjectBuilder<ContentValues>()
		{

			@Override
			public ContentValues get(CodecRegistry<ContentValues> codecRegistry, ContentValues instance, BaseSettings settings)
			{
				// Each values element starts with a fresh, empty ContentValues.
				return new ContentValues(10);
			}


			@Override
			public <V> ContentValues addChild(CodecRegistry<ContentValues> codecRegistry, ContentValues instance, CodecRegistry<V> childCodecRegistry, V value, BaseSettings settings)
			{
				// Children other than entries are ignored.
				if (childCodecRegistry == ENTRY)
				{
					@SuppressWarnings("unchecked")
					Entry<String, Object> entry = (Entry<String, Object>) value;
					// Stores the string form, so a repeated key keeps the value of its last entry.
					instance.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
				}
				return instance;
			}


			@Override
			public void writeChildren(CodecRegistry<ContentValues> codecRegistry, ContentValues obj, XmlSerializer.ChildWriter writer, SerializerContext context) throws SerializerException
			{
				// write each entry of the ContentValues
				for (Entry<String, Object> value : obj.valueSet())
				{
					writer.writeChild(ENTRY, value, context);
				}
			}
		});

	static final CodecRegistry<AddressBook> ADDRESSBOOK = CodecRegistry.register(QName.get("http://dmfs.org/ns/addressbookprovider", "addressbook"),
		AddressBook.SERIALIZER);

	static final CodecRegistry<SparseArrayCompat<AddressBook>> ADDRESSBOOKS = CodecRegistry.register(QName.get("http://dmfs.org/ns/addressbookprovider", "addressbooks"),
		new AbstractXmlObjectBuilder<SparseArrayCompat<AddressBook>>()
		{

			@Override
			public SparseArrayCompat<AddressBook> get(CodecRegistry<SparseArrayCompat<AddressBook>> codecRegistry, SparseArrayCompat<AddressBook> instance, BaseSettings settings)
			{
				// Each addressbooks element starts with a fresh, empty array.
				return new SparseArrayCompat<AddressBook>(16);
			}


			@Override
			public <V> SparseArrayCompat<AddressBook> addChild(CodecRegistry<SparseArrayCompat<AddressBook>> codecRegistry, SparseArrayCompat<AddressBook> instance, CodecRegistry<V> childCodecRegistry, V value, BaseSettings settings)
			{
				if (childCodecRegistry == ADDRESSBOOK)
				{
					AddressBook addressbook = (AddressBook) value;

					// Keyed by address book id; a second book with the same id replaces the first.
					instance.put(addressbook.addressBookId, addressbook);
				}
				return instance;
			}


			@Override
			public void writeChildren(CodecRegistry<SparseArrayCompat<AddressBook>> codecRegistry, SparseArrayCompat<AddressBook> instance, XmlSerializer.ChildWriter writer, SerializerContext context) throws SerializerException
			{
				// Writes the books in the array's index order, which is ascending id.
				for (int i = 0, count = instance.size(); i < count; ++i)
				{
					writer.writeChild(ADDRESSBOOK, instance.valueAt(i), context);
				}
			}
		});


	/**
	 * Immutable pair produced by the ENTRY parser; setValue always throws.
	 */
	private final static class KeyValueEntry implements Entry<String, Object>
	{
		private final String key;
		private final Object value;


		public KeyValueEntry(String key, Object value)
		{
			this.key = key;
			this.value = value;
		}


		@Override
		public String getKey()
		{
			return key;
		}


		@Override
		public Object getValue()
		{
			return value;
		}


		@Override
		public Object setValue(Object object)
		{
			throw new UnsupportedOperationException("setValue not implemented");
		}
	}
}
