package app.sync.vcard;

import java.io.IOException;

import contacts.NicknameEntry;
import errors.VCardException;
import model.SyncItem;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import property.CalendarProperty;

/**
 * Holds one NICKNAME text value. The value is also part of the entity type.
 */
public class Nickname extends SyncEntity implements NicknameEntry
{
    private String nickname;
    private TextEntity entity = null;

    public Nickname(SyncItem entity) throws Exception
    {
        super(entity);
    }

    public Nickname(CalendarProperty entity) throws IOException
    {
        if (!"NICKNAME".equals(entity.getName())) {
            throw new IOException("can not load contact");
        }
        TextEntity s = (TextEntity) entity;

        this.nickname = s.k();
        this.entity = s;
    }

    @Override
    public String getNickname()
    {
        return nickname;
    }

    @Override
    public boolean isSameType(SyncItem entry) throws Exception
    {
        // The nickname is appended to the entity type, so "SyncNickname:Bob" and
        // "SyncNickname:Rob" never match. A null nickname gives the suffix "null".
        return isSupported(entry) && this.getEntityType().equals(entry.getEntityType());
    }

    @Override
    public void copyFrom(SyncItem entry)
    {
        this.nickname = ((NicknameEntry) entry).getNickname();
        this.dirty = true;
    }

    @Override
    public boolean hasSameData(SyncItem entry) throws Exception
    {
        // Equal types already imply equal text, so nothing more is compared.
        return isSameType(entry);
    }

    @Override
    public String getEntityType()
    {
        return "org.dmfs.sync.entities.contacts.SyncNickname:" + this.nickname;
    }

    @Override
    public boolean writeTo(VCard card) throws VCardException
    {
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
            // A null nickname adds no new entity, but dirty is still cleared and true is returned.
            if (this.nickname != null) {
                this.entity = (TextEntity) VCard.s("", "NICKNAME", this.nickname);
                card.b(this.entity);
            }
        }
        this.dirty = false;
        return true;
    }

    @Override
    protected boolean isSupported(SyncItem entry)
    {
        return NicknameEntry.class.isInstance(entry);
    }
}
