/*
 * Bridges a vCard TITLE property with a TitleData sync entry: the card-side constructor reads the
 * text, copyFrom takes it from another entry and marks the object dirty, and writeTo removes or
 * replaces the TITLE property. Unlike the typed entities it has no type code or label, so identity
 * and freshness both rest on the title text.
 */
package app.sync.vcard;

import java.io.IOException;

import contacts.TitleData;
import property.CalendarProperty;
import errors.VCardException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;

/**
 * Class implements the TitleData interface and loads/saves a vCard
 * title.
 * 
 */
public class TitleEntity extends SyncEntity implements TitleData
{

	private String title;

	/**
	 * TITLE property currently in the card; writeTo removes it before adding a replacement.
	 */
	private TextEntity entity = null;

	/**
	 * Creates entry from vCard TITLE entity.
	 * 
	 * @param entity
	 *          source
	 * @throws IOException
	 */
	public TitleEntity(CalendarProperty entity) throws IOException
	{
        // Any property other than TITLE is rejected before the cast to TextEntity.
        if(!"TITLE".equals(entity.getName()) ) {
            throw new IOException("can not load contact");
        }
        TextEntity title = (TextEntity)entity;
        this.title = title.getText();
		this.entity = title;
	}

	/**
	 * Creates entry from another sync entry.
	 * 
	 * @param entity
	 *          source
	 * @throws Exception
	 */
	public TitleEntity(model.SyncEntity entity) throws Exception
	{
		super(entity);
	}

	@Override
	public boolean isSameEntity(model.SyncEntity entry) throws Exception
	{
		return isSupported(entry) && getId().equals(entry.getId());
	}

	@Override
	public void copyFrom(model.SyncEntity entry)
	{
		title = ((TitleData)entry).getTitle();
		dirty = true;
	}

	@Override
	protected boolean isSupported(model.SyncEntity entry)
	{
		return entry instanceof TitleData;
	}

	@Override
	public boolean isUpToDate(model.SyncEntity entry) throws Exception {
	    // The title is the only value, so matching ids already mean the entry is up to date.
	    return isSameEntity(entry);
	}

	@Override
	public String getId()
	{
		return "org.dmfs.sync.entities.contacts.SyncTitle:" + title;
	}

	@Override
	public String getTitle()
	{
		return title;
	}

	@Override
	public boolean writeTo(VCard card) throws VCardException
	{
        // Returns false when nothing is pending, leaving the card untouched.
        if (!dirty && !deleted)
            return false;
		if (deleted)
        {
            card.removeProperty(entity);
            
            deleted = false;
            dirty = false;
            entity = null;
            return true;
        }
		if (dirty)
		{
			if (entity != null)
				card.removeProperty(entity);
			
			// A null title leaves the card without a TITLE property after the old one is removed;
			// the new one goes in the empty group since no label is paired with it.
			if(title != null) {
                entity = (TextEntity) VCard.createEntity("", "TITLE", title);
				card.addProperty(entity);
			}
		}
		dirty = false;
		
		return true;
	}
}
