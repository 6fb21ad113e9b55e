// Stand-in for the XML object library's object serializer: writes an object as the XML element of its
// descriptor (CodecRegistry), through the descriptor's builder (attributes first, then children or text),
// to an android XmlSerializer.
package serializer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.xmlpull.v1.XmlSerializer;

import android.util.Xml;

import builder.ObjectBuilder;
import xml.CodecRegistry;
import xml.QName;

public class ObjectSerializer
{
    public interface AttributeWriter
    {
        void writeAttribute(QName name, String value, SerializerContext context) throws SerializerException;
    }

    public interface ChildWriter
    {
        <V> void writeChild(CodecRegistry<V> codec, V value, SerializerContext context) throws SerializerException;

        void writeText(String text) throws SerializerException;
    }

    private XmlSerializer serializer;
    private int prefixes;
    private final java.util.Set<String> prepared = new java.util.LinkedHashSet<String>();


    /**
     * Notes the namespace of the given element, so it's declared once on the document's root element.
     */
    public void prepare(SerializerContext context, CodecRegistry<?> codec)
    {
        if (codec.qualifiedName.namespace != null)
        {
            prepared.add(codec.qualifiedName.namespace);
        }
    }


    public void setOutput(SerializerContext context, OutputStream out, String charset) throws IOException
    {
        serializer = Xml.newSerializer();
        serializer.setOutput(out, charset);
        serializer.startDocument(charset, null);
    }


    public void setOutput(SerializerContext context, Writer out) throws IOException
    {
        serializer = Xml.newSerializer();
        serializer.setOutput(out);
        serializer.startDocument(null, null);
    }


    /**
     * Writes the value as the element of the given descriptor and ends the document.
     */
    public <T> void serialize(SerializerContext context, CodecRegistry<T> codec, T value) throws SerializerException, IOException
    {
        if (serializer == null)
        {
            throw new IllegalStateException("no output set");
        }
        for (String namespace : prepared)
        {
            namespace(namespace);
        }
        writeElement(codec, value, context);
        serializer.endDocument();
        serializer.flush();
    }


    private String namespace(String namespace) throws IOException
    {
        if (namespace != null && serializer.getPrefix(namespace, false) == null)
        {
            serializer.setPrefix("n" + prefixes++, namespace);
        }
        return namespace == null ? "" : namespace;
    }


    private <T> void writeElement(CodecRegistry<T> codec, T value, SerializerContext context) throws SerializerException
    {
        if (!(codec.builder instanceof ObjectBuilder))
        {
            throw new SerializerException("no builder for " + codec);
        }
        ObjectBuilder<T> builder = codec.builder();
        try
        {
            String namespace = namespace(codec.qualifiedName.namespace);
            serializer.startTag(namespace, codec.qualifiedName.name);
            Element element = new Element();
            builder.writeAttributes(codec, value, element, context);
            element.attributesDone = true;
            builder.writeChildren(codec, value, element, context);
            serializer.endTag(namespace, codec.qualifiedName.name);
        }
        catch (IOException e)
        {
            throw new SerializerException("can't write " + codec, e);
        }
    }


    /**
     * What builders write through. It takes the calls of every copy of the library (ag.Serializer's Writer
     * and Reader as well).
     */
    private final class Element implements AttributeWriter, ChildWriter, ag.Serializer.Writer, ag.Serializer.Reader, serializer.XmlSerializer.AttributeWriter,
        serializer.XmlSerializer.ChildWriter
    {
        boolean attributesDone;


        @Override
        public void writeAttribute(QName name, String value, SerializerContext context) throws SerializerException
        {
            if (attributesDone)
            {
                throw new IllegalStateException("attributes must be written before children");
            }
            if (value == null)
            {
                return;
            }
            try
            {
                serializer.attribute(name.namespace == null ? "" : namespace(name.namespace), name.name, value);
            }
            catch (IOException e)
            {
                throw new SerializerException("can't write attribute " + name, e);
            }
        }


        /**
         * A null value is left out, except for an element that stands for null itself (DavNamespace.QNAME_BUILDER).
         */
        @Override
        public <V> void writeChild(CodecRegistry<V> codec, V value, SerializerContext context) throws SerializerException
        {
            if (value != null || codec.builder == builder.DavNamespace.QNAME_BUILDER)
            {
                writeElement(codec, value, context);
            }
        }


        @Override
        public void writeText(String text, SerializerContext context) throws SerializerException
        {
            writeText(text);
        }


        @Override
        public void writeText(String text) throws SerializerException
        {
            try
            {
                serializer.text(text);
            }
            catch (IOException e)
            {
                throw new SerializerException("can't write text", e);
            }
        }


        @Override
        public void write(QName name, String value, ag.Context context) throws ag.SerializeException
        {
            try
            {
                writeAttribute(name, value, context);
            }
            catch (SerializerException e)
            {
                throw ag.SerializeException.of(e);
            }
        }


        @Override
        public <V> void read(CodecRegistry<V> codec, V value, ag.Context context) throws ag.SerializeException
        {
            try
            {
                writeChild(codec, value, context);
            }
            catch (SerializerException e)
            {
                throw ag.SerializeException.of(e);
            }
        }
    }
}
