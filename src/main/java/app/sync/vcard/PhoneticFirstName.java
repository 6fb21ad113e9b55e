/*
 * Syncs the X-PHONETIC-FIRST-NAME extension property of a vCard with a phonetic first name entry.
 * Parsing keeps the property and logs its value, and copyFrom copies the value from another entry
 * and flags it dirty. writeTo changes the card only while the global SyncAdapter.syncPhoneticNames
 * switch is on. It treats an empty value the same as a deletion.
 */
package app.sync.vcard;

import android.text.TextUtils;

import java.io.IOException;

import app.draterix.sync.SyncAdapter;
import contacts.PhoneticFirstNameEntry;
import errors.VCardException;
import logging.Logger;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import property.CalendarProperty;

public class PhoneticFirstName extends SyncEntity implements PhoneticFirstNameEntry
{
    private String phoneticFirstName;
    private TextEntity entity = null;

    public PhoneticFirstName(model.SyncEntity entity) throws Exception
    {
        super(entity);
    }

    /**
     * Only properties named X-PHONETIC-FIRST-NAME are accepted; the cast then requires a
     * TextEntity.
     */
    public PhoneticFirstName(CalendarProperty entity) throws IOException
    {
        if (!"X-PHONETIC-FIRST-NAME".equals(entity.getName())) {
            throw new IOException("can not load contact");
        }
        TextEntity s = (TextEntity) entity;

        this.phoneticFirstName = s.getText();
        this.entity = s;

        Logger.log("org.dmfs.vcardadapter.entity.VCardPHONETICFIRSTNAMEEntity",
            "Create VCardEntity PHONETIC_FIRST_NAME from entry " + this.phoneticFirstName);
    }

    @Override
    public boolean isSameEntity(model.SyncEntity entry) throws Exception
    {
        return isSupported(entry) && this.getId().equals(entry.getId());
    }

    @Override
    public void copyFrom(model.SyncEntity entry)
    {
        // The source must implement PhoneticFirstNameEntry. The dirty flag defers the card update
        // to writeTo.
        this.phoneticFirstName = ((PhoneticFirstNameEntry) entry).getPhoneticFirstName();
        this.dirty = true;
    }

    @Override
    public String getPhoneticFirstName()
    {
        return phoneticFirstName;
    }

    @Override
    public boolean isUpToDate(model.SyncEntity entry) throws Exception
    {
        // The id is constant, so freshness rests on the text comparison, where two nulls count as
        // equal.
        return isSameEntity(entry)
            && TextUtils.equals(this.phoneticFirstName, ((PhoneticFirstNameEntry) entry).getPhoneticFirstName());
    }

    @Override
    public String getId()
    {
        return "org.dmfs.sync.entities.contacts.SyncPhoneticFirstName";
    }

    @Override
    public boolean writeTo(VCard card) throws VCardException
    {
        // With phonetic names switched off, the card is left alone and the dirty and deleted flags
        // stay set. A later writeTo with the switch on still applies the pending change.
        if (!SyncAdapter.syncPhoneticNames) {
            return false;
        }
        // No pending change returns false so the caller knows nothing was written.
        if (!this.dirty && !this.deleted) {
            return false;
        }
        // an empty value removes the property
        if (this.deleted || TextUtils.isEmpty(this.phoneticFirstName)) {
            card.removeProperty(this.entity);
            this.deleted = false;
            this.dirty = false;
            this.entity = null;
            return true;
        }
        // This branch is reached only with a non-empty value, so the old property is replaced by
        // one holding the new text.
        if (this.dirty) {
            if (this.entity != null) {
                card.removeProperty(this.entity);
            }
            if (this.phoneticFirstName != null) {
                this.entity = (TextEntity) VCard.createEntity("", "X-PHONETIC-FIRST-NAME", this.phoneticFirstName);
                card.addProperty(this.entity);
            }
        }
        this.dirty = false;
        return true;
    }

    @Override
    protected boolean isSupported(model.SyncEntity entry)
    {
        return entry instanceof PhoneticFirstNameEntry;
    }
}
