/*
 * Bridges one vCard X-ABRELATEDNAMES property with a RelatedNameSource sync entry. The card-side
 * constructor and readLabel fill the name, type code and custom label from card properties, while
 * the entry-side constructor and copyFrom take them from another entry and mark this object dirty.
 * writeTo applies pending state to a VCard, removing the properties on deletion or rebuilding the
 * related-name property and its paired X-ABLABEL property in one group, but only while
 * SyncAdapter.syncRelations is set. Identity comes from the name alone, and isUpToDate adds type
 * and label checks.
 */
package app.sync.vcard;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Set;

import app.draterix.sync.SyncAdapter;
import contacts.RelatedNameSource;
import app.contact.types.RelationshipTypes;
import logging.Logger;
import property.CalendarProperty;
import errors.VCardException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;

/**
 * Class implements the RelatedNameSource interface and loads/saves a vCard related name.
 *
 */
public class RelatedNameEntity extends SyncEntity implements RelatedNameSource
{
    private String name;
    private int type;
    private String label;

    /**
     * X-ABRELATEDNAMES property currently in the card; writeTo removes it before adding a
     * replacement, so it has to track the card's content.
     */
    private TextEntity entity = null;
    /**
     * Optional X-ABLABEL property sharing the related-name property's group; set by readLabel or
     * writeTo and cleared when no tag is produced.
     */
    private TextEntity labelEntity = null;

    /**
     * Creates entry from vCard X-ABRELATEDNAMES entity.
     *
     * @param entity
     *          source
     * @throws IOException
     */
    public RelatedNameEntity(CalendarProperty entity) throws IOException
    {
        if(!"X-ABRELATEDNAMES".equals(entity.getName()) ) {
            throw new IOException("can not load contact");
        }
        TextEntity rel = (TextEntity)entity;
        name = rel.getText();
        type = rel.getTypeCode();
        // A type code of 0 turns the TYPE parameter set into a custom label through
        // RelationshipTypes.describe.
        if (type == 0) {
            label = RelationshipTypes.describe((Set<String>)rel.getParams("TYPE"));
            Logger.log("org.dmfs.vcardadapter.entity.VCardXABRELATEDNAMESEntity", "get custom type " + label);
        }
        this.entity = rel;
        Logger.log("org.dmfs.vcardadapter.entity.VCardXABRELATEDNAMESEntity", "Create VCardentity Relation from entry " + name + " type " + type);
    }

    /**
     * Creates entry from another sync entry.
     *
     * @param entity
     *          source
     * @throws Exception
     */
    public RelatedNameEntity(model.SyncEntity entity) throws Exception
    {
        super(entity);
    }

    @Override
    public boolean isSameEntity(model.SyncEntity entry) throws Exception
    {
        // getId uses only the name, so the same name with a different relationship type still
        // counts as the same entity.
        return isSupported(entry) && getId().equals(entry.getId());
    }

    @Override
    public void copyFrom(model.SyncEntity entry)
    {
        // Assumes an entry that isSupported accepts; setting dirty queues a rebuild on the next
        // writeTo.
        RelatedNameSource source = (RelatedNameSource)entry;
        name = source.getName();
        type = source.getType();
        label = source.getLabel();
        dirty = true;
    }

    @Override
    public int getType()
    {
        return type;
    }

    @Override
    public String getLabel()
    {
        return label;
    };

    @Override
    public boolean isUpToDate(model.SyncEntity entry) throws Exception {

        // Beyond the same name, type code and label must match; TextUtils.equals handles null
        // labels on either side.
        if (isSameEntity(entry) && this.type == ((RelatedNameSource)entry).getType() && TextUtils.equals(label, ((RelatedNameSource)entry).getLabel()) )
        {
            return true;
        }
        return false;
    }

    @Override
    public String getName()
    {
        return name;
    }


    @Override
    public String getId()
    {
        return "org.dmfs.sync.entities.contacts.SyncRelatedName:" + name;
    }


    @Override
    public boolean writeTo(VCard card) throws VCardException {
        // With relation sync switched off, nothing is written and dirty or deleted are left set,
        // so the changes stay pending for a later call.
        if(!SyncAdapter.syncRelations)
            return false;

        if (!dirty && !deleted)
            return false;

        if (deleted)
        {
            card.removeProperty(entity);
            if(labelEntity!=null)
                card.removeProperty(labelEntity);

            deleted = false;
            dirty = false;
            entity = null;
            labelEntity = null;
            return true;
        }
        if (dirty)
        {
            // Removing the old property first keeps a renamed relation from leaving a stale entry
            // in the card.
            if (entity != null)
                card.removeProperty(entity);

            if(name != null) {
                String tag = RelationshipTypes.labelFor(type, label);
                String group="";
                // An existing label property lends its group; otherwise the group keeps only
                // letters and digits of the name, e.g. "Big Sis 2" gives "itemrelBigSis2". Without
                // a tag the group stays empty.
                if (labelEntity!=null && tag != null)
                    group = labelEntity.getGroup();

                if (labelEntity == null && tag != null)
                    group = "itemrel"+name.replaceAll("[^a-zA-Z\\d]+", "");

                entity = (TextEntity)VCard.createEntity(group, "X-ABRELATEDNAMES", name);
                // custom types are mapped to a known type code where possible
                entity.setTypeCode( (type ==0 ) ? RelationshipTypes.idOfAlias(label) : type);
                card.addProperty(entity);

                // With a tag, the label property is updated in place or created in the shared
                // group; without one, any old label property is removed.
                if (tag !=null) {
                    Logger.log("org.dmfs.vcardadapter.entity.VCardXABRELATEDNAMESEntity", "Committing label " + tag);
                    if (labelEntity != null) {
                        labelEntity.setText(tag);

                    } else {
                        labelEntity = (TextEntity) VCard.createEntity(group, "X-ABLABEL", tag);
                        card.addProperty(labelEntity);
                    }
                }
                else {
                    if (labelEntity!=null)
                        card.removeProperty(labelEntity);
                    labelEntity = null;

                }
            }
        }
        // Clearing dirty makes a repeat call without new changes return false.
        dirty = false;
        return true;

    }


    @Override
    protected boolean isSupported(model.SyncEntity entry)
    {
        return RelatedNameSource.class.isInstance(entry);
    }

    @Override
    public void readLabel(TextEntity label)
    {
        String labelText = label.getText();
        // The label text is mapped back to a type code; when none matches, the unwrapped text
        // becomes the custom label, and the stored property lets writeTo reuse its group.
        type =RelationshipTypes.idOfName(labelText);
        if(type == 0) {
            this.label = RelationshipTypes.unwrap(labelText);
            Logger.log("org.dmfs.vcardadapter.entity.VCardXABRELATEDNAMESEntity", "get custom type from label " + this.label);
        }
        this.labelEntity = label;


    }


}
