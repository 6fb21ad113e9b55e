/*
 * Maps a vCard ROLE property to the role of an organization entry and back. A parsed ROLE keeps
 * its property so writeTo can remove it later. copyFrom takes the role from another
 * OrganizationData entry and marks it dirty, and writeTo applies it.
 */
package app.sync.vcard;

import java.io.IOException;

import contacts.OrganizationData;
import errors.VCardException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import property.CalendarProperty;

public class Role extends SyncEntity implements OrganizationData
{
    private String role;
    private TextEntity entity = null;

    public Role(model.SyncEntity entity) throws Exception
    {
        super(entity);
    }

    public Role(CalendarProperty entity) throws IOException
    {
        // Only ROLE properties pass; the cast then requires a TextEntity.
        if (!"ROLE".equals(entity.getName())) {
            throw new IOException("can not load contact");
        }
        TextEntity s = (TextEntity) entity;

        this.role = s.getText();
        this.entity = s;
    }

    @Override
    public String getRole()
    {
        return role;
    }

    @Override
    public boolean isSameEntity(model.SyncEntity entry) throws Exception
    {
        return isSupported(entry) && this.getId().equals(entry.getId());
    }

    @Override
    public void copyFrom(model.SyncEntity entry)
    {
        // The source must implement OrganizationData or the cast throws.
        this.role = ((OrganizationData) entry).getRole();
        this.dirty = true;
    }

    @Override
    public boolean isUpToDate(model.SyncEntity entry) throws Exception
    {
        // getId embeds the role text, so a matching id already means equal roles.
        return isSameEntity(entry);
    }

    @Override
    public String getId()
    {
        // A null role produces an id ending in "null".
        return "org.dmfs.sync.entities.contacts.SyncOrganization:" + this.role;
    }

    @Override
    public boolean writeTo(VCard card) throws VCardException
    {
        // False reports that the card was not changed.
        if (!this.dirty && !this.deleted) {
            return false;
        }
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
            // A null role removes the old property without adding a new one.
            if (this.role != null) {
                this.entity = (TextEntity) VCard.createEntity("", "ROLE", this.role);
                card.addProperty(this.entity);
            }
        }
        this.dirty = false;
        return true;
    }

    @Override
    protected boolean isSupported(model.SyncEntity entry)
    {
        return entry instanceof OrganizationData;
    }
}
