/*
 * Maps the single NOTE property of a vCard to a sync entry and back. A parsed note keeps its
 * property so writeTo can replace or remove it. copyFrom takes the text from another NoteEntry and
 * flags it dirty, and the next writeTo applies it.
 */
package app.sync.vcard;

import android.text.TextUtils;

import java.io.IOException;

import contacts.NoteEntry;
import errors.VCardException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import property.CalendarProperty;

public class Note extends SyncEntity implements NoteEntry
{
    private String note;
    private TextEntity entity = null;

    public Note(model.SyncEntity entity) throws Exception
    {
        super(entity);
    }

    /**
     * Only a property named NOTE is accepted; others raise an IOException before the TextEntity
     * cast.
     */
    public Note(CalendarProperty entity) throws IOException
    {
        if (!"NOTE".equals(entity.getName())) {
            throw new IOException("can not load contact");
        }
        TextEntity s = (TextEntity) entity;

        this.note = s.getText();
        this.entity = s;
    }

    @Override
    public String getNote()
    {
        return note;
    }

    @Override
    public boolean isSameEntity(model.SyncEntity entry) throws Exception
    {
        return isSupported(entry) && this.getId().equals(entry.getId());
    }

    @Override
    public void copyFrom(model.SyncEntity entry)
    {
        // The cast requires a NoteEntry source. Marking dirty defers the card change to writeTo.
        this.note = ((NoteEntry) entry).getNote();
        this.dirty = true;
    }

    @Override
    public boolean isUpToDate(model.SyncEntity entry) throws Exception
    {
        // The id is constant, so isSameEntity matches any note and the text comparison decides
        // freshness. TextUtils.equals treats two nulls as equal.
        return isSameEntity(entry) &&
            TextUtils.equals(this.note, ((NoteEntry) entry).getNote());
    }

    @Override
    public String getId()
    {
        return "org.dmfs.sync.entities.contacts.SyncNote";
    }

    @Override
    public boolean writeTo(VCard card) throws VCardException
    {
        // Nothing is pending, so false reports that the card is unchanged.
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
        // The old property is removed before the new one is added, so this entity never leaves two
        // NOTE entries behind. A null note leaves none.
        if (this.dirty) {
            if (this.entity != null) {
                card.removeProperty(this.entity);
            }
            if (this.note != null) {
                this.entity = (TextEntity) VCard.createEntity("", "NOTE", this.note);
                card.addProperty(this.entity);
            }
        }
        this.dirty = false;
        return true;
    }

    @Override
    protected boolean isSupported(model.SyncEntity entry)
    {
        return NoteEntry.class.isInstance(entry);
    }
}
