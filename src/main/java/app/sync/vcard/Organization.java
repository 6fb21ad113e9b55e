package app.sync.vcard;

import android.text.TextUtils;

import java.io.IOException;

import contacts.OrganizationEntry;
import errors.VCardException;
import model.SyncItem;
import org.dmfs.mimedir.vcard.StructuredTextEntity;
import org.dmfs.mimedir.vcard.VCard;
import property.CalendarProperty;

/**
 * Maps the vCard ORG property. Component 0 is the organization name and component 1 is the
 * department.
 */
public class Organization extends SyncEntity implements OrganizationEntry
{
    private String organizationName;
    private String department;
    private StructuredTextEntity entity = null;

    public Organization(SyncItem entity) throws Exception
    {
        super(entity);
    }

    public Organization(CalendarProperty entity) throws IOException
    {
        // Rejects any property not named ORG with an IOException, before the cast.
        if (!"ORG".equals(entity.getName())) {
            throw new IOException("can not load contact");
        }
        StructuredTextEntity s = (StructuredTextEntity) entity;

        // This order must match the array in writeTo, or name and department swap on a round trip.
        this.organizationName = s.k(0);
        this.department = s.k(1);
        this.entity = s;
    }

    @Override
    public String getOrganizationName()
    {
        return organizationName;
    }

    @Override
    public String getDepartment()
    {
        return department;
    }

    @Override
    public boolean isSameType(SyncItem entry) throws Exception
    {
        return isSupported(entry) && this.getEntityType().equals(entry.getEntityType());
    }

    @Override
    public void copyFrom(SyncItem entry)
    {
        OrganizationEntry n = (OrganizationEntry) entry;
        this.organizationName = n.getOrganizationName();
        this.department = n.getDepartment();
        this.dirty = true;
    }

    @Override
    public boolean hasSameData(SyncItem entry) throws Exception
    {
        if (isSameType(entry)) {
            OrganizationEntry o = (OrganizationEntry) entry;
            // Both parts must match. Two nulls count as equal.
            return TextUtils.equals(this.organizationName, o.getOrganizationName()) &&
                TextUtils.equals(this.department, o.getDepartment());
        }
        return false;
    }

    @Override
    public String getEntityType()
    {
        return "org.dmfs.sync.entities.contacts.SyncOrganization";
    }

    @Override
    public boolean writeTo(VCard card) throws VCardException
    {
        // false means nothing to write. A deletion wins over a pending edit and clears both flags.
        if (!this.dirty && !this.deleted) {
            return false;
        }
        if (this.deleted) {
            card.n(this.entity);
            this.deleted = false;
            this.dirty = false;
            this.entity = null;
            return true;
        }
        if (this.dirty) {
            if (this.entity != null) {
                card.n(this.entity);
            }
            // Written even when both parts are null, so a dirty organization always produces a new
            // ORG entity.
            this.entity = (StructuredTextEntity) VCard.s("", "ORG", new String[] {
                this.organizationName,
                this.department
            });
            card.b(this.entity);
        }
        this.dirty = false;
        return true;
    }

    @Override
    protected boolean isSupported(SyncItem entry)
    {
        return OrganizationEntry.class.isInstance(entry);
    }
}
