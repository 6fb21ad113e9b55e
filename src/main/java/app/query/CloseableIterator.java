package app.query;

import java.io.Closeable;
import java.util.Iterator;

/** An iterator that needs to be closed when you're done. */
public interface CloseableIterator<T> extends Iterator<T>, Closeable {}
