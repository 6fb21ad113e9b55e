package app.sync.vcard;

import java.io.IOException;

import app.contact.TitleData;
import app.mime.CalendarProperty;
import app.sync.SyncItem;
import app.vcard.VCardException;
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
        // Only TITLE properties load; any other property raises IOException.
        if(!"TITLE".equals(entity.getPropertyName()) ) {
            throw new IOException("can not load contact");
        }
        TextEntity title = (TextEntity)entity;
        this.title = title.k();
		this.entity = title;
	}

	/**
	 * Creates entry from another sync entry.
	 * 
	 * @param entity
	 *          source
	 * @throws Exception
	 */
	public TitleEntity(SyncItem entity) throws Exception
	{
		super(entity);
	}

	@Override
	public boolean matches(SyncItem entry) throws Exception
	{
		return isSupported(entry) && getSyncKey().equals(entry.getSyncKey());
	}

	@Override
	public void copyFrom(SyncItem entry)
	{
		title = ((TitleData)entry).getTitle();
		dirty = true;
	}

	@Override
	protected boolean isSupported(SyncItem entry)
	{
		return entry instanceof TitleData;
	}

	@Override
	public boolean isSameValue(SyncItem entry) throws Exception {
	    // The sync key holds the title itself, so matching keys already mean equal values.
	    return matches(entry);
	}

	@Override
	public String getSyncKey()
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
        // Entries loaded from a card start clean. They are written only after copyFrom or once
        // marked deleted.
        if (!dirty && !deleted)
            return false;
		if (deleted)
        {
            card.n(entity);
            
            deleted = false;
            dirty = false;
            entity = null;
            return true;
        }
		if (dirty)
		{
			if (entity != null)
				card.n(entity);
			
			// A null title builds no new TITLE entity; only the old one has been passed to n.
			if(title != null) {
                entity = (TextEntity) VCard.s("", "TITLE", title);
				card.b(entity);
			}
		}
		dirty = false;
		
		return true;
	}
}
