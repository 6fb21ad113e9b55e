/*
 * Syncs the X-PHONETIC-LAST-NAME extension property of a vCard with a phonetic last name entry. A
 * parsed property is stored for later removal and its value is logged. copyFrom takes the value
 * from another entry and marks it dirty. writeTo applies changes only while
 * SyncAdapter.syncPhoneticNames is true, and it removes the property when the value is empty.
 */
package app.sync.vcard;

import android.text.TextUtils;

import java.io.IOException;

import app.draterix.sync.SyncAdapter;
import contacts.PhoneticLastNameEntry;
import errors.VCardException;
import logging.Logger;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import property.CalendarProperty;

public class PhoneticLastName extends SyncEntity implements PhoneticLastNameEntry
{
    private String phoneticLastName;
    private TextEntity entity = null;

    public PhoneticLastName(model.SyncEntity entity) throws Exception
    {
        super(entity);
    }

    /**
     * A property with any other name raises an IOException. A matching one must be a TextEntity or
     * the cast fails.
     */
    public PhoneticLastName(CalendarProperty entity) throws IOException
    {
        if (!"X-PHONETIC-LAST-NAME".equals(entity.getName())) {
            throw new IOException("can not load contact");
        }
        TextEntity s = (TextEntity) entity;

        this.phoneticLastName = s.getText();
        this.entity = s;

        Logger.log("org.dmfs.vcardadapter.entity.VCardPHONETICLASTNAMEEntity",
            "Create VCardEntity PHONETIC_LAST_NAME from entry " + this.phoneticLastName);
    }

    @Override
    public boolean isSameEntity(model.SyncEntity entry) throws Exception
    {
        return isSupported(entry) && this.getId().equals(entry.getId());
    }

    @Override
    public void copyFrom(model.SyncEntity entry)
    {
        // The cast requires a PhoneticLastNameEntry. Setting dirty makes the next writeTo rewrite
        // the property.
        this.phoneticLastName = ((PhoneticLastNameEntry) entry).getPhoneticLastName();
        this.dirty = true;
    }

    @Override
    public String getPhoneticLastName()
    {
        return phoneticLastName;
    }

    @Override
    public boolean isUpToDate(model.SyncEntity entry) throws Exception
    {
        // getId never varies, so isSameEntity matches any phonetic last name and the value
        // comparison decides. TextUtils.equals treats null and null as equal.
        return isSameEntity(entry)
            && TextUtils.equals(this.phoneticLastName, ((PhoneticLastNameEntry) entry).getPhoneticLastName());
    }

    @Override
    public String getId()
    {
        return "org.dmfs.sync.entities.contacts.SyncPhoneticLastName";
    }

    @Override
    public boolean writeTo(VCard card) throws VCardException
    {
        // While the switch is off, pending flags are kept rather than cleared, so the change is
        // written once syncing is enabled.
        if (!SyncAdapter.syncPhoneticNames) {
            return false;
        }
        // False signals that the card was not modified.
        if (!this.dirty && !this.deleted) {
            return false;
        }
        // an empty value removes the property
        if (this.deleted || TextUtils.isEmpty(this.phoneticLastName)) {
            card.removeProperty(this.entity);
            this.deleted = false;
            this.dirty = false;
            this.entity = null;
            return true;
        }
        // Only a non-empty value reaches this point. The stored property is removed first so only
        // the new one remains.
        if (this.dirty) {
            if (this.entity != null) {
                card.removeProperty(this.entity);
            }
            if (this.phoneticLastName != null) {
                this.entity = (TextEntity) VCard.createEntity("", "X-PHONETIC-LAST-NAME", this.phoneticLastName);
                card.addProperty(this.entity);
            }
        }
        this.dirty = false;
        return true;
    }

    @Override
    protected boolean isSupported(model.SyncEntity entry)
    {
        return entry instanceof PhoneticLastNameEntry;
    }
}
