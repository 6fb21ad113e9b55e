/*
 * Bridges the ORG property of a vCard and an organization sync entry that holds a name and a
 * department. A parsed ORG keeps its property so writeTo can swap it out. copyFrom pulls both
 * fields from another OrganizationEntry and marks them dirty for the next writeTo. The id is
 * constant, so any organization entry is treated as the same entity, and isUpToDate then compares
 * the two fields.
 */
package app.sync.vcard;

import android.text.TextUtils;

import java.io.IOException;

import contacts.OrganizationEntry;
import errors.VCardException;
import org.dmfs.mimedir.vcard.StructuredTextEntity;
import org.dmfs.mimedir.vcard.VCard;
import property.CalendarProperty;

public class Organization extends SyncEntity implements OrganizationEntry
{
    private String organizationName;
    private String department;
    private StructuredTextEntity entity = null;

    public Organization(model.SyncEntity entity) throws Exception
    {
        super(entity);
    }

    public Organization(CalendarProperty entity) throws IOException
    {
        if (!"ORG".equals(entity.getName())) {
            throw new IOException("can not load contact");
        }
        StructuredTextEntity s = (StructuredTextEntity) entity;

        // ORG components are read by position: index 0 is the organization name and index 1 the
        // department, the same order writeTo emits.
        this.organizationName = s.getPart(0);
        this.department = s.getPart(1);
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
    public boolean isSameEntity(model.SyncEntity entry) throws Exception
    {
        return isSupported(entry) && this.getId().equals(entry.getId());
    }

    @Override
    public void copyFrom(model.SyncEntity entry)
    {
        // The source must be an OrganizationEntry or this cast throws.
        OrganizationEntry n = (OrganizationEntry) entry;
        this.organizationName = n.getOrganizationName();
        this.department = n.getDepartment();
        this.dirty = true;
    }

    @Override
    public boolean isUpToDate(model.SyncEntity entry) throws Exception
    {
        if (isSameEntity(entry)) {
            OrganizationEntry o = (OrganizationEntry) entry;
            // Both fields must match. TextUtils.equals counts null against null as equal, so a
            // department missing on both sides still counts as current.
            return TextUtils.equals(this.organizationName, o.getOrganizationName()) &&
                TextUtils.equals(this.department, o.getDepartment());
        }
        return false;
    }

    @Override
    public String getId()
    {
        return "org.dmfs.sync.entities.contacts.SyncOrganization";
    }

    @Override
    public boolean writeTo(VCard card) throws VCardException
    {
        // With no pending change it returns false and leaves the card untouched.
        if (!this.dirty && !this.deleted) {
            return false;
        }
        // Deletion removes the kept property and clears all state, so a repeated writeTo returns
        // false.
        if (this.deleted) {
            card.removeProperty(this.entity);
            this.deleted = false;
            this.dirty = false;
            this.entity = null;
            return true;
        }
        if (this.dirty) {
            if (this.entity != null) {
                card.removeProperty(this.entity);
            }
            // Unlike the single-value entities, ORG is always re-added, even when both fields are
            // null. The array order, name then department, matches the indices the constructor
            // reads.
            this.entity = (StructuredTextEntity) VCard.createEntity("", "ORG", new String[] {
                this.organizationName,
                this.department
            });
            card.addProperty(this.entity);
        }
        this.dirty = false;
        return true;
    }

    @Override
    protected boolean isSupported(model.SyncEntity entry)
    {
        return OrganizationEntry.class.isInstance(entry);
    }
}
