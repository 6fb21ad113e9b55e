package app.codec;

import xml.ElementContext;

/**
 * The set of element codecs that are read and written together: {@link xml.CodecRegistry#ofList} registers into it, and a reader
 * looks element names up in it.
 */
public class CodecOptions extends ElementContext
{
}
