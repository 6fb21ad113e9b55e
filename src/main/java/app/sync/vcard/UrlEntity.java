/*
 * Bridges one vCard URL property with a UrlSource sync entry. The card-side constructor reads the
 * address and type code, readLabel adds a custom label from an X-ABLABEL property, and the
 * entry-side constructor and copyFrom take values from another entry and mark this object dirty.
 * writeTo applies pending state to a VCard, removing the properties on deletion or rebuilding the
 * URL property and its paired label in one group. getId rests on the address alone, and isUpToDate
 * also compares type and label.
 */
package app.sync.vcard;

import android.text.TextUtils;

import java.io.IOException;

import contacts.UrlSource;
import app.contact.types.UrlTypes;
import logging.Logger;
import property.CalendarProperty;
import errors.VCardException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;

/**
 * Class implements the UrlSource interface and loads/saves a vCard url.
 *
 */
public class UrlEntity extends SyncEntity implements UrlSource
{

    private String url;
    private int type;
    private String label;

    /**
     * URL property currently in the card; writeTo removes it before adding a replacement, so it
     * must track the card's content.
     */
    private TextEntity entity = null;
    /**
     * Optional X-ABLABEL property sharing the URL property's group; set by readLabel or writeTo
     * and cleared when no tag is produced.
     */
    private TextEntity labelEntity = null;


    /**
     * Creates entry from vCard URL entity.
     *
     * @param entity
     *          source
     * @throws IOException
     */
    public UrlEntity(CalendarProperty entity) throws IOException
    {
        if (!"URL".equals(entity.getName())) {
            throw new IOException("can not load url");
        }
        TextEntity url = (TextEntity)entity;
        this.url = url.getText();
        // Unlike the phone and relation entities, a type code of 0 here does not build a custom
        // label from TYPE parameters; a label only arrives through readLabel.
        this.type = url.getTypeCode();
        this.entity = url;
    }

    /**
     * Creates entry from another sync entry.
     *
     * @param entity
     *          source
     * @throws Exception
     */
    public UrlEntity(model.SyncEntity entity) throws Exception
    {
        super(entity);
    }


    @Override
    public boolean isSameEntity(model.SyncEntity entry) throws Exception
    {
        // getId uses only the address, so the same address with a different type still counts as
        // the same entity.
        return isSupported(entry) && getId().equals(entry.getId());
    }


    @Override
    public void copyFrom(model.SyncEntity entry)
    {
        // Assumes an entry that isSupported accepts; setting dirty queues a rebuild on the next
        // writeTo.
        UrlSource source = (UrlSource)entry;
        url = source.getUrl();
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
    }

    @Override
    public boolean isUpToDate(model.SyncEntity entry) throws Exception {
        // Beyond the same address, type code and label must match; TextUtils.equals treats two
        // null labels as equal.
        if (isSameEntity(entry) && this.type == ((UrlSource)entry).getType() && TextUtils.equals(label, ((UrlSource)entry).getLabel()) )
        {
            return true;
        }
        return false;
    }


    @Override
    public String getUrl()
    {
        return url;
    }


    @Override
    public String getId()
    {
        return "org.dmfs.sync.entities.contacts.SyncUrl" + url;
    }


    @Override
    public boolean writeTo(VCard card) throws VCardException
    {
        // Returns false when nothing is pending, leaving the card untouched.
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
            // Removing the old property first keeps a changed address from leaving a stale URL
            // behind.
            if (entity != null)
                card.removeProperty(entity);

            if (url != null)
            {
                String tag = UrlTypes.labelFor(type, label);
                String group="";
                // An existing label property lends its group; otherwise the group keeps only ASCII
                // letters and digits of the address, e.g. "my site 2" gives "itemurlmysite2".
                // Without a tag the group stays empty.
                if (labelEntity!=null && tag != null)
                    group = labelEntity.getGroup();
                if (labelEntity == null && tag != null)
                    group = "itemurl"+url.replaceAll("[^a-zA-Z0-9]+", "");

                entity = (TextEntity)VCard.createEntity(group, "URL", url);
                // The type code is written as stored, with no alias lookup for custom labels.
                entity.setTypeCode(type);
                card.addProperty(entity);

                // With a tag, the label property is updated in place or created in the shared
                // group; without one, any old label property is removed.
                if (tag !=null) {
                    Logger.log("org.dmfs.vcardadapter.entity.VCardURLEntity", "Committing label " + tag);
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
        return UrlSource.class.isInstance(entry);
    }


    @Override
    public void readLabel(TextEntity label)
    {
        String labelText = label.getText();
        // The label text is mapped back to a type code; when none matches, the unwrapped text
        // becomes the custom label, and keeping the property lets writeTo reuse its group.
        type = UrlTypes.idOfName(labelText);
        if(type == 0) {
            this.label = UrlTypes.unwrap(labelText);
            Logger.log("org.dmfs.vcardadapter.entity.VCardURLEntity", "get custom type from label " + this.label);
        }
        this.labelEntity = label;
    }
}
