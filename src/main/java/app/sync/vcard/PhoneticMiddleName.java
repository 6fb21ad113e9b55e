package app.sync.vcard;

import android.text.TextUtils;

import java.io.IOException;

import app.draterix.sync.SyncAdapter;
import contacts.PhoneticMiddleNameEntry;
import errors.VCardException;
import logging.Logger;
import model.SyncItem;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import property.CalendarProperty;

/**
 * Carries the X-PHONETIC-MIDDLE-NAME extension property. It is written only while
 * SyncAdapter.syncPhoneticNames is set.
 */
public class PhoneticMiddleName extends SyncEntity implements PhoneticMiddleNameEntry
{
    private String phoneticMiddleName;
    private TextEntity entity = null;

    public PhoneticMiddleName(SyncItem entity) throws Exception
    {
        super(entity);
    }

    public PhoneticMiddleName(CalendarProperty entity) throws IOException
    {
        if (!"X-PHONETIC-MIDDLE-NAME".equals(entity.getName())) {
            throw new IOException("can not load contact");
        }
        TextEntity s = (TextEntity) entity;

        this.phoneticMiddleName = s.k();
        this.entity = s;

        // Logs the loaded value whenever an instance is created from a property.
        Logger.log("org.dmfs.vcardadapter.entity.VCardPHONETICMIDDLENAMEEntity",
            "Create VCardEntity PHONETIC_MIDDLE_NAME from entry " + this.phoneticMiddleName);
    }

    @Override
    public String getPhoneticMiddleName()
    {
        return phoneticMiddleName;
    }

    @Override
    public boolean isSameType(SyncItem entry) throws Exception
    {
        return isSupported(entry) && this.getEntityType().equals(entry.getEntityType());
    }

    @Override
    public void copyFrom(SyncItem entry)
    {
        this.phoneticMiddleName = ((PhoneticMiddleNameEntry) entry).getPhoneticMiddleName();
        this.dirty = true;
    }

    @Override
    public boolean hasSameData(SyncItem entry) throws Exception
    {
        // The entity type is fixed, so equality rests on the text. Two nulls match, but null
        // against "" does not.
        return isSameType(entry)
            && TextUtils.equals(this.phoneticMiddleName, ((PhoneticMiddleNameEntry) entry).getPhoneticMiddleName());
    }

    @Override
    public String getEntityType()
    {
        return "org.dmfs.sync.entities.contacts.SyncPhoneticMiddleName";
    }

    @Override
    public boolean writeTo(VCard card) throws VCardException
    {
        // Leaves dirty and deleted untouched when the switch is off, so the pending change is
        // written on a later run with the switch on.
        if (!SyncAdapter.syncPhoneticNames) {
            return false;
        }
        if (!this.dirty && !this.deleted) {
            return false;
        }
        // an empty value removes the property
        if (this.deleted || TextUtils.isEmpty(this.phoneticMiddleName)) {
            card.n(this.entity);
            // Clearing both flags and the entity reference leaves no stale entity for a later
            // edit.
            this.deleted = false;
            this.dirty = false;
            this.entity = null;
            return true;
        }
        if (this.dirty) {
            if (this.entity != null) {
                card.n(this.entity);
            }
            if (this.phoneticMiddleName != null) {
                this.entity = (TextEntity) VCard.s("", "X-PHONETIC-MIDDLE-NAME", this.phoneticMiddleName);
                card.b(this.entity);
            }
        }
        this.dirty = false;
        return true;
    }

    @Override
    protected boolean isSupported(SyncItem entry)
    {
        return entry instanceof PhoneticMiddleNameEntry;
    }
}
