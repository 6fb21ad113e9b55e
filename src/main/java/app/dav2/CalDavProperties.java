/*
 * Defines the CalDAV managed-attachment names as qualified XML names in the CalDAV namespace. The
 * two server feature names are plain QNames. The three attachment properties are CodecRegistry
 * entries that pair a name with a converter: a URI converter for the server URL and the shared
 * integer converter for the two limits.
 */
package app.dav2;

import java.net.URI;

import xml.CodecRegistry;
import xml.QName;
import xf.IntegerConverter;
import xf.ObjectConverter;
import k8.UriTypes;

public class CalDavProperties
{
    public interface CalendarManagedAttachmentsFeature
    {
        public static final QName WEB_DAV_PROPERTY_MANAGED_ATTACHMENTS_FEATURE = QName.of("urn:ietf:params:xml:ns:caldav", "calendar-managed-attachments");
        public static final QName WEB_DAV_PROPERTY_MANAGED_ATTACHMENTS_NO_RECURRENCE_FEATURE = QName.of("urn:ietf:params:xml:ns:caldav",
                "calendar-managed-attachments-no-recurrence");
    }

    public interface ManagedAttachmentProperties
    {
        /**
         * These constants alias the private registries declared below, so code using either name
         * gets the same registry instance.
         */
        public static final CodecRegistry<URI> WEB_DAV_PROPERTY_MANAGED_ATTACHMENTS_SERVER_URL = managedAttachmentsServerUrl;
        public static final CodecRegistry<Integer> WEB_DAV_PROPERTY_MAX_ATTACHMENT_SIZE = maxAttachmentSize;
        public static final CodecRegistry<Integer> WEB_DAV_PROPERTY_MAX_ATTACHMENTS_PER_RESOURCE = maxAttachmentsPerResource;
    }

    private static final CodecRegistry<URI> managedAttachmentsServerUrl = CodecRegistry.create(
            QName.of("urn:ietf:params:xml:ns:caldav", "managed-attachments-server-URL"), new ObjectConverter<URI>(UriTypes.CONVERTER));

    private static final CodecRegistry<Integer> maxAttachmentSize = CodecRegistry.create(
            QName.of("urn:ietf:params:xml:ns:caldav", "max-attachment-size"), IntegerConverter.INSTANCE);
    private static final CodecRegistry<Integer> maxAttachmentsPerResource = CodecRegistry.create(
            QName.of("urn:ietf:params:xml:ns:caldav", "max-attachments-per-resource"), IntegerConverter.INSTANCE);

}
