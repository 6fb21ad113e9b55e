/*
 * Static maps, filled once the sync settings are ready, tie each remote entity class to the
 * ContactEntry class that wraps it and each data mime type to the ContactEntry classes that read
 * its rows; addEntity and onDataRow build entries reflectively through them. A provider-backed
 * contact loads its data rows lazily through the GroupQuery backend on the first getEntities call,
 * which findMatching, copyFrom and getChildren all go through. commit combines state, dirtyFlag
 * and changed into one insert, update or delete on the RawContactEditor picked by row id, source
 * id or neither, and asks each held entry to queue its own operations.
 */
package app.contacts;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.draterix.sync.SyncAdapter;

import app.contacts.entity.AnniversaryEntry;
import app.contacts.entity.BirthdayEntry;
import app.contacts.entity.ContactName;
import app.contacts.entity.ContactOrganization;
import app.contacts.entity.ContactEntry;
import app.contacts.entity.ContactPhoto;
import app.contacts.entity.ContactRelation;
import app.contacts.entity.ContactTitle;
import app.contacts.entity.DisplayNameEntry;
import app.contacts.entity.EmailEntry;
import app.contacts.entity.GroupMembershipEntity;
import app.contacts.entity.ImEntity;
import app.contacts.entity.NicknameEntity;
import app.contacts.entity.NoteEntity;
import app.contacts.entity.OrganizationEntity;
import app.contacts.entity.PhoneEntity;
import app.contacts.entity.PhoneticFirstNameEntity;
import app.contacts.entity.PhoneticLastNameEntity;
import app.contacts.entity.PhoneticMiddleNameEntity;
import app.contacts.entity.PostalAddressEntry;
import app.contacts.entity.UrlEntity;

import logging.Logger;

import contacts.AnniversarySource;
import contacts.BirthdaySource;
import contacts.CategorySource;
import contacts.ContainerEntity;
import contacts.DisplayNameSource;
import contacts.EmailSource;
import contacts.ImEntry;
import contacts.NicknameEntry;
import contacts.NoteEntry;
import contacts.OrganizationData;
import contacts.OrganizationEntry;
import contacts.PhoneEntry;
import contacts.PhoneticFirstNameEntry;
import contacts.PhoneticLastNameEntry;
import contacts.PhoneticMiddleNameEntry;
import contacts.PhotoData;
import contacts.PostalSource;
import contacts.RelatedNameSource;
import contacts.StructuredNameData;
import contacts.TitleData;
import contacts.UrlSource;

import settings.SyncSettings;

import model.SyncEntity;

import sync.SyncContext;
import sync.SyncSource;

/**
 * One raw contact, built from a provider row or from a remote ContainerEntity, holding one
 * ContactEntry per data row. state decides what save writes.
 */
public class Contact implements SyncSource, ContainerEntity, CursorVisitor
{
    private static final String TAG = "org.dmfs.contacts.Contact";

    /**
     * Remote entity class to ContactEntry class; a later registration for the same entity class
     * replaces the earlier one.
     */
    private static final Map<Class<? extends SyncEntity>, Class<? extends ContactEntry>> handlerClasses = new HashMap<Class<? extends SyncEntity>, Class<? extends ContactEntry>>();
    /**
     * Mime type to every ContactEntry class that reads it; with sync enabled the name type gets
     * five classes (display name, structured name and three phonetic parts), so one name row can
     * give five entries.
     */
    private static final Map<String, Set<Class<? extends ContactEntry>>> mimeTypeHandlers = new HashMap<String, Set<Class<? extends ContactEntry>>>();
    /**
     * True only after initMappings ran with SyncSettings.initialized set; until then each
     * constructor tries again.
     */
    private static boolean initialized = false;

    private final GroupQuery backend;

    /**
     * 1 unchanged, 2 no source id, 3 changed locally, 4 deleted, 6 built from a remote entity and
     * not yet inserted; commit moves 3 and 6 to 1.
     */
    private int state;
    /**
     * -1 means no provider row, which makes loadHandlers do nothing and getDataStore fall back to
     * the source id.
     */
    private long contactId = -1;
    private String sourceId;
    private String etag;
    /**
     * Read from SYNC2 or taken from the remote uid; commit passes it only to insert.
     */
    private String syncTag;
    private Set<ContactEntry> handlers;
    /**
     * Set by etag updates, added or removed entries and copyFrom; commit clears it.
     */
    private boolean changed = false;
    /**
     * Set by markDeleted; commit deletes the raw contact when it is set, except in states 3 and 6,
     * which do not check it.
     */
    private boolean dirtyFlag = false;
    /**
     * Stays false while the backend visit reports false, so the next getEntities visits again.
     */
    private boolean groupsLoaded = false;

    static
    {
        initMappings();
    }


    /**
     * The cursor must sit on a raw contact row; onContactRow does not use the backend, so it is
     * assigned afterwards.
     */
    public Contact(Cursor cursor, GroupQuery backend)
    {
        if (!initialized) {
            initMappings();
        }

        onContactRow(cursor);

        this.backend = backend;
    }


    /**
     * Rejects anything that is not a ContainerEntity; state 6 makes the first commit insert a new
     * raw contact, and contactId stays -1 so copyFrom's getEntities does not query the backend.
     */
    Contact(SyncEntity entity, GroupQuery backend) throws Exception
    {
        if (!isCompatible(entity)) {
            throw new IOException("incompatible syncClass");
        }

        if (!initialized) {
            initMappings();
        }

        state = 6;
        this.backend = backend;

        copyFrom(entity);
    }


    /**
     * A provider-backed contact is addressed by row id and a remote one by its source id; with
     * neither, the editor for all groups is used.
     */
    private RawContactEditor getDataStore()
    {
        if (contactId != -1) {
            return backend.getGroupById(contactId);
        } else
        if (!TextUtils.isEmpty(this.sourceId)) {
            return backend.getGroupByTitle(this.sourceId);
        } else {
            return backend.getAllGroups();
        }
    }


    private Set<ContactEntry> getHandlers()
    {
        if (handlers == null)
        {
            handlers = new HashSet<ContactEntry>(8);
        }

        return handlers;
    }


    /**
     * Never runs for a contact without a row id, and stops repeating once a visit reports success;
     * this contact is passed as the visitor.
     */
    private void loadHandlers()
    {
        if ((groupsLoaded) || (contactId == -1))
        {
            return;
        }

        this.groupsLoaded = backend.visitMemberships(contactId, this);
    }



    /**
     * Returns early, leaving initialized false, while SyncSettings is not ready. The optional
     * types follow the birthday, photo and sync flags as they are at registration time; a later
     * flag change removes nothing.
     */
    private static void initMappings()
    {
        if (!SyncSettings.initialized)
        {
            return;
        }

        registerHandler(PostalAddressEntry.class, PostalSource.class,
                "vnd.android.cursor.item/postal-address_v2");

        if (SyncAdapter.syncBirthdays)
        {
            registerHandler(BirthdayEntry.class, BirthdaySource.class,
                    "vnd.android.cursor.item/contact_event");
        }

        registerHandler(DisplayNameEntry.class, DisplayNameSource.class,
                "vnd.android.cursor.item/name");
        registerHandler(EmailEntry.class, EmailSource.class,
                "vnd.android.cursor.item/email_v2");
        registerHandler(PhoneEntity.class, PhoneEntry.class,
                "vnd.android.cursor.item/phone_v2");

        if (SyncAdapter.syncPhotos)
        {
            registerHandler(ContactPhoto.class, PhotoData.class,
                    "vnd.android.cursor.item/photo");
        }

        registerHandler(ContactName.class, StructuredNameData.class,
                "vnd.android.cursor.item/name");

        if (SyncSettings.syncEnabled)
        {
            registerHandler(AnniversaryEntry.class, AnniversarySource.class,
                    "vnd.android.cursor.item/contact_event");
            // Three entry classes share the organization type, so each organization row gives
            // three entries.
            registerHandler(ContactOrganization.class, OrganizationData.class,
                    "vnd.android.cursor.item/organization");
            registerHandler(NoteEntity.class, NoteEntry.class,
                    "vnd.android.cursor.item/note");
            registerHandler(OrganizationEntity.class, OrganizationEntry.class,
                    "vnd.android.cursor.item/organization");
            registerHandler(ContactTitle.class, TitleData.class,
                    "vnd.android.cursor.item/organization");
            registerHandler(UrlEntity.class, UrlSource.class,
                    "vnd.android.cursor.item/website");
            registerHandler(NicknameEntity.class, NicknameEntry.class,
                    "vnd.android.cursor.item/nickname");
            registerHandler(GroupMembershipEntity.class, CategorySource.class,
                    "vnd.android.cursor.item/group_membership");
            // ImEntity is registered for both the im and sip address types; the second put into
            // handlerClasses stores the same pair again.
            registerHandler(ImEntity.class, ImEntry.class,
                    "vnd.android.cursor.item/im");
            registerHandler(ImEntity.class, ImEntry.class,
                    "vnd.android.cursor.item/sip_address");
            registerHandler(PhoneticFirstNameEntity.class, PhoneticFirstNameEntry.class,
                    "vnd.android.cursor.item/name");
            registerHandler(PhoneticLastNameEntity.class, PhoneticLastNameEntry.class,
                    "vnd.android.cursor.item/name");
            registerHandler(PhoneticMiddleNameEntity.class, PhoneticMiddleNameEntry.class,
                    "vnd.android.cursor.item/name");
            registerHandler(ContactRelation.class, RelatedNameSource.class,
                    "vnd.android.cursor.item/relation");
        }

        initialized = true;
    }


    /**
     * The ContactEntry class comes first and the remote entity class second. Registering the same
     * class for a mime type twice keeps one copy, since the set drops duplicates.
     */
    public static void registerHandler(Class<? extends ContactEntry> sourceHandler, Class<? extends SyncEntity> entryClass,
            String mimeType)
    {
        handlerClasses.put(entryClass, sourceHandler);

        Set<Class<? extends ContactEntry>> simplifiedClasses = mimeTypeHandlers.get(mimeType);

        if (simplifiedClasses == null)
        {
            simplifiedClasses = new HashSet<Class<? extends ContactEntry>>();
            mimeTypeHandlers.put(mimeType, simplifiedClasses);
        }

        simplifiedClasses.add(sourceHandler);
    }


    /**
     * changed flips only on the first call: with dirtyFlag false it becomes true, and a later call
     * leaves changed as it was.
     */
    public void markDeleted()
    {
        this.changed |= !this.dirtyFlag;
        this.dirtyFlag = true;
    }


    /**
     * Linear scan that loads entries first; returns the first one isSameEntity accepts, or null.
     */
    @Override
    public SyncEntity findMatching(SyncEntity entity) throws Exception
    {
        for (SyncEntity candidate: getEntities())
        {
            if (candidate.isSameEntity(entity))
            {
                return candidate;
            }
        }

        return null;
    }


    /**
     * Walks the HashMap keys, so if the entity is an instance of several registered classes the
     * one chosen depends on map order. The ContactEntry class needs a public constructor taking a
     * SyncEntity; a reflection failure is printed and the loop tries the next key. Returns null
     * when nothing matches.
     */
    @Override
    public SyncEntity addEntity(SyncEntity entity)
    {
        for (Class<? extends SyncEntity> stderrClass : handlerClasses.keySet())
        {
            try
            {
                if (stderrClass.isInstance(entity))
                {
                    ContactEntry handler = handlerClasses.get(stderrClass).getConstructor(SyncEntity.class).newInstance(entity);
                    getHandlers().add(handler);
                    this.changed = true;

                    return handler;
                }
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (NoSuchMethodException e)
            {
                e.printStackTrace();
            }
            catch (InstantiationException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace();
            }
        }

        return null;
    }


    /**
     * True only when flag has no bit but 2: 2 and 0 pass, 3 fails.
     */
    @Override
    public boolean supportsFlags(int flag)
    {
        return (flag & 2) == flag;
    }


    /**
     * An unchanged etag, including two nulls, also leaves the source id as it was; only a new etag
     * marks the contact changed.
     */
    @Override
    public void onEtagUpdated(String sourceId, String etag)
    {
        if (TextUtils.equals(this.etag, etag))
        {
            return;
        }

        this.etag = etag;
        this.sourceId = sourceId;
        this.changed = true;
    }


    /**
     * Compares source ids only, so two compatible contacts that both lack a source id count as the
     * same.
     */
    @Override
    public boolean isSameEntity(SyncEntity other) throws Exception
    {
        if (!isCompatible(other))
        {
            return false;
        }

        return TextUtils.equals(getId(), other.getId());
    }


    /**
     * Existing entries are only marked deleted and stay in the set, so commit still hands them to
     * queueOperation. Incoming children are added once per id: a child whose id was already seen
     * is skipped, and of several children with null ids only the first is added.
     */
    @Override
    public void copyFrom(SyncEntity entity) throws Exception
    {
        if (!this.isCompatible(entity)) {
            throw new IOException("incompatible syncclass");
        }

        SyncEntity[] localEntities = getEntities();

        for (SyncEntity stdErrContact : localEntities) {
            ((ContactEntry) stdErrContact).markDeleted();
        }

        Set<String> handlerUids = new HashSet<String>();

        ContainerEntity contactSource = (ContainerEntity) entity;

        SyncEntity[] incomingEntities = contactSource.getChildren();

        for (SyncEntity sp : incomingEntities) {
            String uid = sp.getId();
            if (!handlerUids.contains(uid)) {
                addEntity(sp);
                handlerUids.add(uid);
            }
        }

        this.changed = true;
        this.sourceId = entity.getId();

        this.etag = contactSource.getEtag();
        this.syncTag = contactSource.getUid();
    }


    @Override
    public String getUrl()
    {
        // Row id after a fixed prefix; -1 for a contact not in the provider.
        return "org.dmfs.contacts.Contact:" + contactId;
    }


    @Override
    public String getKind()
    {
        return null;
    }


    @Override
    public String getEtag()
    {
        return etag;
    }


    @Override
    public boolean isReleasable()
    {
        return false;
    }


    /**
     * context must be a FlagOption or the cast fails. commit works on the entries already held and
     * does not load them itself.
     */
    @Override
    public boolean commit(SyncContext context) throws IOException
    {
        RawContactEditor editor = getDataStore();

        int state = this.state;

        switch(state)
        {
            // Locally changed: update with a null sync tag and queue every entry, dirty or not,
            // then treat the contact as unchanged.
            case 3:
                editor.update(sourceId, etag, null, ((FlagOption)context).getEnabled());

                for (ContactEntry ce: getHandlers()) {
                    ce.queueOperation(editor, context);
                }

                changed = false;
                this.state = 1;

                return true;

            // A deleted row is removed only once markDeleted was called; state stays 4 and the
            // result is true either way.
            case 4:
                if (this.dirtyFlag) {
                    editor.delete();

                    changed = false;
                    this.dirtyFlag = false;
                }

                return true;

            case 6:
                // A remote contact with no entries is not inserted; it becomes state 1 and returns
                // false.
                if (getHandlers().size() == 0)
                {
                    changed = false;
                    this.state = 1;

                    return false;
                }
                else
                {
                    editor.insert(sourceId, etag, syncTag, ((FlagOption)context).getEnabled());

                    for (ContactEntry ce: getHandlers()) {
                        ce.queueOperation(editor, context);
                    }

                    changed = false;
                    this.state = 1;
                }

                return true;

            // States 1 and 2: a set dirtyFlag deletes; otherwise the update runs only if changed
            // or some entry is dirty. Example: changed false and one of three entries dirty gives
            // writeBack true, and all three entries queue operations.
            default:
                if (this.dirtyFlag)
                {
                    editor.delete();
                    editor.delete();

                    dirtyFlag = false;
                    changed = false;

                    return true;
                }
                else
                {
                    boolean writeBack = changed;

                    for (ContactEntry entry : getHandlers())
                    {
                        writeBack |= entry.isDirty();
                    }

                    if (writeBack)
                    {
                        String toTitle = sourceId;

                        // Logs only the part after the last '/': for "a/b/c" that is "c".
                        Logger.debug(TAG, "update Contact " + ((toTitle == null) ? null : toTitle.substring(toTitle.lastIndexOf('/') + 1)) + " etag: " + etag);

                        editor.update(sourceId, etag, null, ((FlagOption)context).getEnabled());

                        for (ContactEntry entry : getHandlers())
                        {
                            entry.queueOperation(editor, context);
                        }
                    }

                    // state is left as it was in this branch.
                    changed = false;

                    return writeBack;
                }
        }
    }


    /**
     * Entities not held by this contact are ignored.
     */
    @Override
    public void removeEntity(SyncEntity entity)
    {
        if (getHandlers().contains(entity))
        {
            ((ContactEntry) entity).markDeleted();
            this.changed = true;
        }
    }


    @Override
    public int getState()
    {
        return this.state;
    }


    @Override
    public boolean isUpToDate(SyncEntity entity) throws Exception
    {
        // Only an unchanged contact (state 1) with equal source id and etag counts as the same;
        // the cast runs only after matches has confirmed a ContainerEntity.
        return (this.state == 1) && (isSameEntity(entity)) && (TextUtils.equals(etag, ((ContainerEntity) entity).getEtag()));
    }


    @Override
    public String getId()
    {
        return sourceId;
    }


    @Override
    public String getUid()
    {
        return this.syncTag;
    }


    @Override
    public SyncEntity[] getChildren()
    {
        return getEntities();
    }


    /**
     * The argument is ignored; the etag is returned.
     */
    @Override
    public String getProperty(String sourceId)
    {
        return this.etag;
    }


    /**
     * Returns a new array each call; changing it does not change the held entries.
     */
    @Override
    public SyncEntity[] getEntities()
    {
        loadHandlers();

        return getHandlers().toArray(new SyncEntity[getHandlers().size()]);
    }


    /**
     * True only when flags has no bits outside 1 and 8: 8 and 9 pass, 2 fails.
     */
    @Override
    public boolean hasFlags(int flags)
    {
        return (flags & 9) == flags;
    }


    /**
     * Does nothing; entries load on demand through getEntities.
     */
    @Override
    public void preload(List<SyncEntity> list)
    {
    }


    @Override
    public boolean isGroup()
    {
        return false;
    }


    protected boolean isCompatible(SyncEntity entity)
    {
        return ContainerEntity.class.isInstance(entity);
    }


    /**
     * Unknown mime types are skipped. Each class registered for the type is built from the cursor
     * through a public Cursor constructor, so one row can give several entries, and a class that
     * fails does not stop the others.
     */
    @Override
    public void onDataRow(Cursor cursor)
    {
        String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE));

        Set<Class<? extends ContactEntry>> simplifiedClasses = Contact.mimeTypeHandlers.get(mimeType);

        if (simplifiedClasses == null)
        {
            return;
        }

        for (Class<? extends ContactEntry> sourceHandler : simplifiedClasses)
        {
            ContactEntry handler;

            try
            {
                handler = sourceHandler.getConstructor(Cursor.class)
                        .newInstance(cursor);
                getHandlers().add(handler);
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (NoSuchMethodException e)
            {
                e.printStackTrace();
            }
            catch (InstantiationException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
            catch (InvocationTargetException e)
            {
                // rows the handler rejects are skipped
            }
            catch (Exception e) {
                Logger.debug(TAG, e.getMessage());

            }
        }
    }


    /**
     * The source id is stored Base64 encoded, URL safe and unwrapped; a value that does not decode
     * or does not start with "http" is dropped, which gives state 2. SYNC1 holds the etag and
     * SYNC2 the sync tag.
     */
    @Override
    public void onContactRow(Cursor cursor)
    {
        this.contactId = cursor.getLong(cursor.getColumnIndex(RawContacts._ID));

        String encodedSourceId = cursor.getString(cursor.getColumnIndex(RawContacts.SOURCE_ID));

        if (!TextUtils.isEmpty(encodedSourceId))
        {
            try
            {
                this.sourceId = new String(Base64.decode(encodedSourceId, Base64.URL_SAFE | Base64.NO_WRAP));

                if (!this.sourceId.startsWith("http"))
                {
                    Logger.w(TAG, "illegal source '" + this.sourceId + "' in contact " + this.contactId + " - assuming new contact");
                    this.sourceId = null;
                }
            }
            catch (Exception e)
            {
                Logger.w(TAG, "illegal base-64 '" + encodedSourceId + "' in contact: " + this.contactId + " - assuming new contact");
                this.sourceId = null;
            }
        }

        this.etag = cursor.getString(cursor.getColumnIndex(RawContacts.SYNC1));

        // Deletion is checked first: a row both deleted and dirty gets 4, and a dirty row without
        // a valid source gets 2, not 3.
        boolean localChanges = (cursor.getInt(cursor.getColumnIndex(RawContacts.DIRTY)) != 0);
        boolean localDeleted = (cursor.getInt(cursor.getColumnIndex(RawContacts.DELETED)) != 0);

        // 4: deleted, 2: no source yet, 3: changed locally, 1: unchanged
        this.state = localDeleted ? 4 : ((TextUtils.isEmpty(sourceId)) ? 2 : (localChanges ? 3 : 1));
        this.syncTag = cursor.getString(cursor.getColumnIndex(RawContacts.SYNC2));

        // Only rows that are deleted, changed or without a source are logged.
        if ((localDeleted) || (localChanges) || (this.sourceId == null))
        {
            String toTitle = this.sourceId;

            Logger.debug(TAG, "raw contact: " + ((toTitle != null) ? toTitle.substring(toTitle.lastIndexOf('/') + 1) : null) + " " + etag + " " + this.state + " " + localChanges + " "
                    + localDeleted);
        }
    }
}
