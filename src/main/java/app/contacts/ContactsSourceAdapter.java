/*
 * Adapts this account's contacts and contact groups to the SyncSource interface that the sync code
 * consumes. The first call to getEntities fills an in-memory map, keyed by entity id or by
 * toString() when the id is empty: contact rows come from ContactsManager through onContactRow and
 * group rows from GroupManager through loadFromCursor. addEntity adds new contacts or groups to
 * the same map, and removeEntity marks mapped entries deleted. commit asks every mapped entry to
 * commit, and only if at least one reports a change does it flush the ContactsManager batches and
 * then the GroupManager contacts.
 */
package app.contacts;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.SyncEntity;
import contacts.ContainerEntity;
import sync.SyncContext;
import sync.SyncSource;

public class ContactsSourceAdapter implements SyncSource, CursorVisitor, CursorLoadable
{

	private final GroupManager sourceHelper;
	private final ContactsManager contactsManager;
	/**
	 * An entry added under a key that is already present replaces the earlier entity, so duplicate
	 * ids keep only the last one.
	 */
	private final Map<String, SyncEntity> sources = new HashMap<String, SyncEntity>();


	public ContactsSourceAdapter(ContactsManager contactsManager, GroupManager sourceHelper)
	{
		this.contactsManager = contactsManager;
		this.sourceHelper = sourceHelper;
	}


	@Override
	public SyncEntity findMatching(SyncEntity entity) throws Exception
	{
		// Looks the entity up by getId() alone; an entity stored under its toString() key because
		// its id was empty is not found this way.
		return sources.get((entity).getId());
	}


	@Override
	public void onDataRow(Cursor c)
	{
	}


	@Override
	public void onContactRow(Cursor contactCursor)
	{
		Contact contact = new Contact(contactCursor, this.contactsManager);
		String sourceId = contact.getId();
		this.sources.put(TextUtils.isEmpty(sourceId) ? contact.toString() : sourceId, contact);
	}


	@Override
	public SyncEntity addEntity(SyncEntity member) throws Exception
	{
		// Only ContainerEntity is accepted. Read-only entities become groups and all others become
		// contacts.
		if (!(member instanceof ContainerEntity))
		{
			// Any entity that is not a ContainerEntity is rejected with an exception naming its
			// class.
			throw new Exception("Incompatible Source Entity: " + member.getClass().getName());
		}
		SyncEntity contact;
		String sourceId;

		ContainerEntity entity = (ContainerEntity) member;
		// isGroup() decides whether the new entry is a ContactGroup or a Contact.
		if (!entity.isGroup())
		{
			contact = new Contact(member, this.contactsManager);
			sourceId = (member).getId();
		}
		else
		{
			contact = new ContactGroup(member, this.sourceHelper);
			sourceId = (member).getId();
		}
		this.sources.put(TextUtils.isEmpty(sourceId) ? member.toString() : sourceId, contact);
		return contact;
	}


	@Override
	public void onEtagUpdated(String id, String etag)
	{
		// do nothing
	}


	@Override
	public String getUrl()
	{
		return "org.dmfs.contacts.ContactsSource";
	}


	@Override
	public String getEtag()
	{
		// do nothing
		return null;
	}


	@Override
	public boolean commit(SyncContext syncContext) throws IOException
	{
		boolean dirty = false;
		// Entries that are neither Contact nor ContactGroup count as unchanged.
		for (SyncEntity contact : this.sources.values())
		{
			boolean dirtyContact = false;
			if (contact instanceof Contact)
			{
				dirtyContact = ((Contact) contact).commit(syncContext);
			}
			else if (contact instanceof ContactGroup)
			{
				dirtyContact = ((ContactGroup) contact).commit(syncContext);
			}

			dirty |= dirtyContact;
		}

		// ContactsManager batches are applied before GroupManager flushes its contacts.
		if (dirty)
		{
			// apply all update and flush back references
			this.contactsManager.flushBatches();
			this.sourceHelper.flushContacts();
		}

		return dirty;
	}


	@Override
	public void removeEntity(SyncEntity child)
	{
		// Entities that are not in the map are ignored; only marking happens here, and the actual
		// deletion waits for commit.
		if (this.sources.containsValue(child))
		{
			if (child instanceof Contact)
			{
				// mark as deleted
				((Contact) child).markDeleted();
			}
			else if (child instanceof ContactGroup)
			{
				// mark as deleted
				((ContactGroup) child).markDeleted();
			}
		}
	}


	@Override
	public SyncEntity[] getEntities()
	{
		// The map is loaded only while it is empty, so if an account has no synced contacts or
		// groups, every call repeats both queries.
		if (this.sources.size() == 0)
		{
			// visit all contacts and groups
			this.contactsManager.forEachSyncedContact(this);
			this.sourceHelper.visitGroups(this);
		}
		return this.sources.values().toArray(new SyncEntity[this.sources.size()]);
	}


	@Override
	public void loadFromCursor(Cursor c)
	{
		// Every row is treated as a group; a row that fails to build a ContactGroup is printed and
		// skipped, and loading goes on.
		try
		{
			// assume its a group
			ContactGroup group = new ContactGroup(c, this.sourceHelper);
			String sourceId = group.getId();
			this.sources.put(TextUtils.isEmpty(sourceId) ? group.toString() : sourceId, group);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}


	@Override
	public void loadMemberFromCursor(Cursor c)
	{
		// do nothing
	}


	@Override
	public void preload(List<SyncEntity> children)
	{
		// do nothing
	}


	@Override
	public boolean supportsFlags(int filter)
	{
		// A filter is supported only if it sets no bits outside 0x43: for example 0x41 & 0x43 =
		// 0x41 passes, while 0x04 & 0x43 = 0 does not.
		return (filter & 0x43) == filter;
	}

}
