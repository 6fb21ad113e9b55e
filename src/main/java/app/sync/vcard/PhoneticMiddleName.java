/*
 * Syncs the X-PHONETIC-MIDDLE-NAME extension property of a vCard with a phonetic middle name
 * entry. The parsing constructor keeps the property and logs the value, and copyFrom takes a value
 * from another entry and flags it dirty. writeTo does nothing unless SyncAdapter.syncPhoneticNames
 * is set. An empty value deletes the property instead of writing it.
 */
package app.sync.vcard;

import android.text.TextUtils;

import java.io.IOException;

import app.draterix.sync.SyncAdapter;
import contacts.PhoneticMiddleNameEntry;
import errors.VCardException;
import logging.Logger;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import property.CalendarProperty;

public class PhoneticMiddleName extends SyncEntity implements PhoneticMiddleNameEntry
{
    private String phoneticMiddleName;
    private TextEntity entity = null;

    public PhoneticMiddleName(model.SyncEntity entity) throws Exception
    {
        super(entity);
    }

    /**
     * Properties with other names are refused with an IOException. The cast then expects a
     * TextEntity.
     */
    public PhoneticMiddleName(CalendarProperty entity) throws IOException
    {
        if (!"X-PHONETIC-MIDDLE-NAME".equals(entity.getName())) {
            throw new IOException("can not load contact");
        }
        TextEntity s = (TextEntity) entity;

        this.phoneticMiddleName = s.getText();
        this.entity = s;

        Logger.log("org.dmfs.vcardadapter.entity.VCardPHONETICMIDDLENAMEEntity",
            "Create VCardEntity PHONETIC_MIDDLE_NAME from entry " + this.phoneticMiddleName);
    }

    @Override
    public String getPhoneticMiddleName()
    {
        return phoneticMiddleName;
    }

    @Override
    public boolean isSameEntity(model.SyncEntity entry) throws Exception
    {
        return isSupported(entry) && this.getId().equals(entry.getId());
    }

    @Override
    public void copyFrom(model.SyncEntity entry)
    {
        // A source that is not a PhoneticMiddleNameEntry fails the cast. Dirty marks the value for
        // the next writeTo.
        this.phoneticMiddleName = ((PhoneticMiddleNameEntry) entry).getPhoneticMiddleName();
        this.dirty = true;
    }

    @Override
    public boolean isUpToDate(model.SyncEntity entry) throws Exception
    {
        // The constant id makes isSameEntity accept any phonetic middle name entry, so the text
        // comparison decides, with two nulls equal.
        return isSameEntity(entry)
            && TextUtils.equals(this.phoneticMiddleName, ((PhoneticMiddleNameEntry) entry).getPhoneticMiddleName());
    }

    @Override
    public String getId()
    {
        return "org.dmfs.sync.entities.contacts.SyncPhoneticMiddleName";
    }

    @Override
    public boolean writeTo(VCard card) throws VCardException
    {
        // The switch check comes first, so with syncing off the flags survive and the change stays
        // pending.
        if (!SyncAdapter.syncPhoneticNames) {
            return false;
        }
        // Returns false when no change is pending, leaving the card as is.
        if (!this.dirty && !this.deleted) {
            return false;
        }
        // an empty value removes the property
        if (this.deleted || TextUtils.isEmpty(this.phoneticMiddleName)) {
            card.removeProperty(this.entity);
            this.deleted = false;
            this.dirty = false;
            this.entity = null;
            return true;
        }
        // At this point the value is non-empty. The previous property is dropped before the new
        // one is added.
        if (this.dirty) {
            if (this.entity != null) {
                card.removeProperty(this.entity);
            }
            if (this.phoneticMiddleName != null) {
                this.entity = (TextEntity) VCard.createEntity("", "X-PHONETIC-MIDDLE-NAME", this.phoneticMiddleName);
                card.addProperty(this.entity);
            }
        }
        this.dirty = false;
        return true;
    }

    @Override
    protected boolean isSupported(model.SyncEntity entry)
    {
        return entry instanceof PhoneticMiddleNameEntry;
    }
}
