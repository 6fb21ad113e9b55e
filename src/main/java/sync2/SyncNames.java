/*
 * Registers the DAV sync-collection, sync-token and sync-level names with their codecs in a static
 * initializer, and exposes the resulting registry keys as constants.
 */
package sync2;

import codecs.Codecs;
import codecs.DavNamespace;
import encoding.Encodings;
import xml.CodecRegistry;
import xml.QName;

/**
 * Names of the DAV sync-collection elements.
 */
public final class SyncNames
{
    public final static CodecRegistry<String> syncToken;
    public final static CodecRegistry<SyncLevel> syncLevel;

    /**
     * These registrations run once, when SyncNames is first initialized, so the keys are
     * registered only after the class has been touched.
     */
    static
    {
        // register the sync-collection qualified name
        CodecRegistry.register(SyncCollectionName.syncCollection, DavNamespace.DAV, Encodings.PLAIN);
        CodecRegistry.key(SyncCollectionName.syncCollection, SyncProperties.serializer);
        syncToken = CodecRegistry.key(QName.of("DAV:", "sync-token"), Codecs.STRING);
        syncLevel = CodecRegistry.key(QName.of("DAV:", "sync-level"), SyncLevel.serializer);
    }

    public static final class SyncCollectionName
    {
        public final static QName syncCollection = QName.of("DAV:", "sync-collection");
    }

    public static final class SyncTokenName
    {
        /**
         * Aliases the outer constant, so reading it initializes SyncNames and runs its
         * registrations.
         */
        public final static CodecRegistry<String> syncToken = SyncNames.syncToken;
    }
}
