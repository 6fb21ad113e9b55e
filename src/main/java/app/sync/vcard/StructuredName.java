/*
 * Syncs the vCard N property, the structured name, with a name entry holding family, given,
 * middle, prefix and suffix parts. The parsing constructor keeps the property so writeTo can
 * replace it. copyFrom copies all five parts from another entry and marks them dirty. The id is
 * constant, so any structured name entry is treated as the same entity, and isUpToDate decides by
 * comparing every part.
 */
package app.sync.vcard;

import android.text.TextUtils;

import java.io.IOException;

import contacts.StructuredNameData;
import errors.VCardException;
import org.dmfs.mimedir.vcard.StructuredTextEntity;
import org.dmfs.mimedir.vcard.VCard;
import property.CalendarProperty;

public class StructuredName extends SyncEntity implements StructuredNameData
{
    private String givenName;
    private String familyName;
    private String middleName;
    private String suffix;
    private String prefix;
    private StructuredTextEntity entity = null;

    public StructuredName(model.SyncEntity entity) throws Exception
    {
        super(entity);
    }

    public StructuredName(CalendarProperty entity) throws IOException
    {
        // Properties not named N are rejected with an IOException. An N property must also be a
        // StructuredTextEntity or the cast fails.
        if (!"N".equals(entity.getName())) {
            throw new IOException("can not load contact");
        }
        StructuredTextEntity s = (StructuredTextEntity) entity;

        // Components are read by position in the same order writeTo emits them. For example, parts
        // A;B;C;D;E give family A, given B, middle C, prefix D and suffix E.
        this.givenName = s.getPart(1);
        this.familyName = s.getPart(0);
        this.middleName = s.getPart(2);
        this.suffix = s.getPart(4);
        this.prefix = s.getPart(3);
        this.entity = s;
    }

    @Override
    public String getGivenName()
    {
        return givenName;
    }

    @Override
    public String getFamilyName()
    {
        return familyName;
    }

    @Override
    public String getMiddleName()
    {
        return middleName;
    }

    @Override
    public String getSuffix()
    {
        return suffix;
    }

    @Override
    public String getPrefix()
    {
        return prefix;
    }

    @Override
    public boolean isSameEntity(model.SyncEntity entry) throws Exception
    {
        return isSupported(entry) && this.getId().equals(entry.getId());
    }

    @Override
    public void copyFrom(model.SyncEntity entry)
    {
        // The cast requires a StructuredNameData source. Setting dirty makes writeTo rebuild the
        // whole property.
        StructuredNameData n = (StructuredNameData) entry;
        this.givenName = n.getGivenName();
        this.familyName = n.getFamilyName();
        this.middleName = n.getMiddleName();
        this.suffix = n.getSuffix();
        this.prefix = n.getPrefix();
        this.dirty = true;
    }

    @Override
    public boolean isUpToDate(model.SyncEntity entry) throws Exception
    {
        if (isSameEntity(entry)) {
            StructuredNameData n = (StructuredNameData) entry;
            // All five parts must match. A part that is null on both sides counts as equal through
            // TextUtils.equals.
            return TextUtils.equals(this.givenName, n.getGivenName()) &&
                TextUtils.equals(this.familyName, n.getFamilyName()) &&
                TextUtils.equals(this.middleName, n.getMiddleName()) &&
                TextUtils.equals(this.suffix, n.getSuffix()) &&
                TextUtils.equals(this.prefix, n.getPrefix());
        }
        return false;
    }

    @Override
    public String getId()
    {
        return "org.dmfs.sync.entities.SyncStructuredName";
    }

    @Override
    public boolean writeTo(VCard card) throws VCardException
    {
        // With nothing pending it returns false, so callers can tell the card was left as it was.
        if (!this.dirty && !this.deleted) {
            return false;
        }
        // Deletion removes the kept property and resets every flag, so a repeated writeTo returns
        // false.
        if (this.deleted) {
            card.removeProperty(this.entity);
            this.deleted = false;
            this.dirty = false;
            this.entity = null;
            return true;
        }
        // The property is always rebuilt from all five parts, including null ones, after the
        // previous one is removed.
        if (this.dirty) {
            if (this.entity != null) {
                card.removeProperty(this.entity);
            }
            // N components: family; given; middle; prefix; suffix
            this.entity = (StructuredTextEntity) VCard.createEntity("", "N", new String[]{
                    this.familyName, this.givenName, this.middleName, this.prefix, this.suffix
            });
            card.addProperty(this.entity);
        }
        this.dirty = false;
        return true;
    }

    @Override
    protected boolean isSupported(model.SyncEntity entry)
    {
        return StructuredNameData.class.isInstance(entry);
    }
}
