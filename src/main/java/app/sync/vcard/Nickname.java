/*
 * Represents one NICKNAME property of a vCard during contact sync. It is built either by parsing a
 * card property or from another sync entry, and writes its changes back to the card. A parsed
 * property is kept so writeTo can remove it before adding a replacement. copyFrom takes the value
 * and marks it dirty, and the next writeTo applies it.
 */
package app.sync.vcard;

import java.io.IOException;

import contacts.NicknameEntry;
import errors.VCardException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import property.CalendarProperty;

public class Nickname extends SyncEntity implements NicknameEntry
{
    private String nickname;
    private TextEntity entity = null;

    public Nickname(model.SyncEntity entity) throws Exception
    {
        super(entity);
    }

    /**
     * Any property not named NICKNAME is rejected with an IOException. A NICKNAME property that is
     * not a TextEntity fails the cast with a ClassCastException.
     */
    public Nickname(CalendarProperty entity) throws IOException
    {
        if (!"NICKNAME".equals(entity.getName())) {
            throw new IOException("can not load contact");
        }
        TextEntity s = (TextEntity) entity;

        this.nickname = s.getText();
        this.entity = s;
    }

    @Override
    public String getNickname()
    {
        return nickname;
    }

    @Override
    public boolean isSameEntity(model.SyncEntity entry) throws Exception
    {
        // The id embeds the nickname text, so two entries match only when their nicknames are
        // equal.
        return isSupported(entry) && this.getId().equals(entry.getId());
    }

    @Override
    public void copyFrom(model.SyncEntity entry)
    {
        // A source that is not a NicknameEntry fails this cast. Setting dirty is what makes the
        // next writeTo rewrite the card.
        this.nickname = ((NicknameEntry) entry).getNickname();
        this.dirty = true;
    }

    @Override
    public boolean isUpToDate(model.SyncEntity entry) throws Exception
    {
        // getId already contains the value, so a matching id means nothing is left to update.
        return isSameEntity(entry);
    }

    @Override
    public String getId()
    {
        // A null nickname gives an id ending in "null" through string concatenation.
        return "org.dmfs.sync.entities.contacts.SyncNickname:" + this.nickname;
    }

    @Override
    public boolean writeTo(VCard card) throws VCardException
    {
        // With no pending change it returns false, telling the caller the card was not modified.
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
            // With a null nickname the old property is only removed and no new one is added.
            if (this.nickname != null) {
                this.entity = (TextEntity) VCard.createEntity("", "NICKNAME", this.nickname);
                card.addProperty(this.entity);
            }
        }
        this.dirty = false;
        return true;
    }

    @Override
    protected boolean isSupported(model.SyncEntity entry)
    {
        return NicknameEntry.class.isInstance(entry);
    }
}
