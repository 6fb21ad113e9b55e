/*
 * Represents one contacts-provider group as a sync container. It is built either from a provider
 * cursor row or from a remote ContainerEntity, and it collects members plus at most one fallback
 * member. When commit runs, it queues its changes on a GroupEditor obtained from the GroupSource
 * store. The state field, set by loadFromCursor or to 6 for new groups, picks the commit branch,
 * while changed and pendingDelete record edits made between commits. Members load from the store
 * the first time children are requested, and only for groups that already have a provider row id.
 */
package app.contacts;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.draterix.sync.SyncAdapter;
import app.contacts.entity.FallbackMember;
import app.contacts.entity.GroupMember;
import logging.Logger;
import sync.SyncContext;
import sync.SyncSource;
import model.SyncEntity;
import contacts.DisplayNameSource;
import contacts.ContainerEntity;
import contacts.MemberSource;

/**
 * A contacts-provider group synced as a ContainerEntity. It holds its members plus an optional
 * fallback member and writes its changes through a GroupEditor.
 */
public class ContactGroup implements SyncSource, ContainerEntity, CursorLoadable
{

    /**
     * Provider row id; -1 means the group has no row yet, which makes getEditor and ensureLoaded
     * take their other paths.
     */
    private long rowId = -1;
    private boolean changed = false;
    private boolean pendingDelete = false;

    /**
     * Holds the result of the store's membership visit, so a false result lets a later
     * ensureLoaded try again.
     */
    private boolean loaded = false;
    /**
     * loadFromCursor sets this to 4 when deleted, 2 without a usable source, 3 when dirty and
     * otherwise 1; new groups start at 6, and commit resets 3 and 6 to 1.
     */
    private int state;
    /**
     * Decoded remote id of the group; getId returns it, so it also drives isSameEntity.
     */
    private String source;
    private String groupType;
    private String etag;
    private String syncTag = null;

    private Set<GroupMember> members;
    private FallbackMember fallbackMember;

    private final GroupSource store;


    /**
     * Fills the fields from the current cursor row before the store is set; an unsupported group
     * type aborts construction with IllegalArgumentException.
     */
    public ContactGroup(Cursor cursor, GroupSource store)
    {
        loadFromCursor(cursor);
        this.store = store;
    }


        /**
         * Builds a group that is not yet in the provider. State 6 makes applyChanges insert it. A
         * non-ContainerEntity throws IOException.
         */
        ContactGroup(SyncEntity entity, GroupSource store) throws Exception
    {
        if (!isCompatible(entity))
        {
            throw new IOException("incompatible syncClass");
        }

        state = 6;

        // The store is assigned before copyFrom, which reads children through getEntities; with
        // rowId still -1 that path does not query the store.
        this.store = store;
        copyFrom(entity);
        Logger.debug("org.dmfs.contacts.Group","create Group from SyncClass status: " + state);
    }


    /**
     * Created lazily on first use; uniqueness in the set follows GroupMember's equals and
     * hashCode.
     */
    private Set<GroupMember> getMembers()
    {
        if (members == null)
        {
            this.members = new HashSet<>(8);
        }
        return members;
    }


    /**
     * Chooses how the editor addresses the row: by row id when known, else by the decoded source,
     * else a plain editor from newSync.
     */
    private GroupEditor getEditor()
    {
        if (rowId != -1)
        {
            return store.newSyncForId(rowId);
        }
        else if (!TextUtils.isEmpty(source))
        {
            return store.newSyncForTitle(source);
        }
        else
        {
            return store.newSync();
        }
    }


    private void ensureLoaded()
    {
        if (!loaded)
        {
            if (rowId != -1)
            {
                // Runs only for groups with a provider row and hands this group to the store as
                // the target of the visit.
                loaded = store.visitMemberships(rowId, this);
            }
        }
    }

    @Override
    public SyncEntity findMatching(SyncEntity entity) throws Exception
    {
        // Searches the loaded members first (getEntities triggers ensureLoaded), then the fallback
        // member; returns null when nothing matches.
        for (SyncEntity child : getEntities())
        {
            if (child.isSameEntity(entity))
            {
                return child;
            }
        }

        if (fallbackMember != null && fallbackMember.isSameEntity(entity))
        {
            return fallbackMember;
        }
        return null;
    }

    @Override
    public SyncEntity addEntity(SyncEntity entity) throws IOException
    {
        // A MemberSource becomes a GroupMember tagged with the current groupType and is returned;
        // a DisplayNameSource replaces any fallback member and yields null, as does any other
        // entity.
        if (entity instanceof MemberSource)
        {

            GroupMember member = new GroupMember(entity, groupType);
            getMembers().add(member);
            return member;
        }
        else if (entity instanceof DisplayNameSource)
        {
            fallbackMember = new FallbackMember(entity);
        }
        return null;
    }

    @Override
    public boolean supportsFlags(int flag)
    {
        // True only when flag has no bit other than 2: 0 and 2 pass, while 3 fails because 3 & 2
        // is 2.
        return (flag & 2) == flag;
    }

    @Override
    public void onEtagUpdated(String source, String etag)
    {
        // Only an etag that differs updates source and marks the group changed; repeating the same
        // etag leaves source untouched even if the passed source differs.
        if (!TextUtils.equals(this.etag, etag))
        {
            this.etag = etag;
            this.source = source;
            changed = true;
        }
    }

    @Override
    public boolean isSameEntity(SyncEntity entity) throws Exception
    {
        // Identity is the source id, and a non-ContainerEntity never matches; TextUtils.equals
        // treats two null ids as equal.
        return isCompatible(entity) && TextUtils.equals(getId(), entity.getId());
    }

    @Override
    public void copyFrom(SyncEntity entity) throws Exception
    {
        if (!isCompatible(entity))
        {
            throw new IOException("incompatible syncclass");
        }

        ContainerEntity other = (ContainerEntity) entity;
        if (!other.isGroup())
        {
            throw new IOException("incompatible syncclass");
        }

        // Existing members are detached but stay in the set, so the next commit writes them
        // alongside the incoming members.
        SyncEntity[] children = getEntities();
        for (SyncEntity child : children)
        {
            ((GroupMember) child).detach();
        }

        // Tracks incoming member ids so that an id seen twice is added once: children with ids a,
        // b, a yield two members.
        Set<String> doneSources = new HashSet<>();

        // Copying always marks the group changed, even when the incoming values equal the current
        // ones.
        changed = true;
        source = entity.getId();
        etag = other.getEtag();
        syncTag = other.getUid();
        groupType = other.getKind();
        Logger.debug("org.dmfs.contacts.Group","copy group of type " + groupType);

        SyncEntity[] entityChildren = other.getChildren();
        for (SyncEntity child : entityChildren)
        {
            if (child instanceof MemberSource)
            {
                String source = child.getId();
                if (!doneSources.contains(source))
                {
                    addEntity(child);
                    doneSources.add(source);
                }
            }
            else if (child instanceof DisplayNameSource)
            {
                // Fallback children replace one another, so the last one in the list wins.
                fallbackMember = new FallbackMember(child);
            }
        }
    }

    @Override
    public String getUrl()
    {
        // An unsaved group reports row id -1 in this string.
        return "org.dmfs.contacts.Group:" + rowId;
    }


    @Override
    public String getKind()
    {
        return groupType;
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

    @Override
    public boolean commit(SyncContext ctx) throws IOException
    {
        GroupEditor editor = getEditor();
        // Branches on state: 3 updates, 4 deletes only after markDeleted, 6 inserts, and any other
        // state deletes or updates as needed.
        switch (state)
        {
            case 3: // dirty: update the group
                editor.updateGroup(source, etag, null, groupType);
                for (GroupMember contact : getMembers())
                {
                    contact.writeTo(editor);
                }
                if (fallbackMember != null)
                {
                    fallbackMember.writeTo(editor);
                }
                changed = false;
                // After the update is queued the group counts as clean, so the next commit takes
                // the default branch.
                state = 1;
                return true;
            case 4: // deleted
                // A deleted row is only removed when markDeleted was called, yet this branch
                // reports true either way.
                if (pendingDelete)
                {
                    editor.delete();
                    changed = false;
                    pendingDelete = false;
                }
                return true;

            case 6: // new: insert the group
                // With rowId still -1, getEditor addresses a new group by its source; create
                // throws if the editor already references a row.
                editor.create(source, etag, syncTag, groupType);

                for (GroupMember contact : getMembers())
                {
                    contact.writeTo(editor);
                }
                if (fallbackMember != null)
                {
                    fallbackMember.writeTo(editor);
                }
                changed = false;
                state = 1;
                return true;

            default:
                // In the remaining states a pending delete takes precedence over any member edits.
                if (pendingDelete)
                {
                    editor.delete();
                    changed = false;
                    pendingDelete = false;
                    return true;
                }
                else
                {
                    boolean changed = this.changed;
                    for (GroupMember contact : getMembers())
                    {
                        // The non-short-circuit |= calls consumeChanges on every member, so each
                        // member's change flag is consumed even after one has reported true.
                        changed |= contact.consumeChanges();
                    }
                    if (changed)
                    {
                        Logger.debug("org.dmfs.contacts.Group","update Group " + source + " etag: " + etag);
                        editor.updateGroup(source, etag, null, groupType);
                        for (GroupMember contact : getMembers())
                        {
                            contact.writeTo(editor);
                        }
                        if (fallbackMember != null)
                        {
                            fallbackMember.writeTo(editor);
                        }
                    }
                    this.changed = false;
                    // Returns true only when the group or some member had changes and an update
                    // was queued.
                    return changed;
                }
        }
    }

    @Override
    public void removeEntity(SyncEntity member)
    {
        // Members are detached and the fallback member is flagged changed; an entity that belongs
        // to neither returns early and leaves changed as it was.
        if (getMembers().contains(member))
        {
            ((GroupMember) member).detach();
        }
        else if (member == fallbackMember)
        {
            fallbackMember.markChanged();
        }
        else
        {
            return;

        }
        changed = true;
    }

    @Override
    public int getState()
    {
        return state;
    }

    @Override
    public boolean isUpToDate(SyncEntity entity) throws Exception
    {
        // The cast is reached only after isSameEntity has confirmed a ContainerEntity; any state
        // other than 1 is never up to date.
        return state == 1 && isSameEntity(entity) && TextUtils.equals(etag, ((ContainerEntity) entity).getEtag());
    }

    @Override
    public String getId()
    {
        return source;
    }

    @Override
    public String getUid()
    {
        return syncTag;
    }

    @Override
    public SyncEntity[] getChildren()
    {
        return getEntities();
    }

    @Override
    public String getProperty(String childId)
    {
        // The child id is ignored, so every lookup yields the group's etag.
        return etag;
    }

    @Override
    public SyncEntity[] getEntities()
    {
        ensureLoaded();
        // The array is one slot longer when a fallback exists; toArray nulls the slot after the
        // members and the fallback then fills it, so two members plus a fallback give [m1, m2,
        // fallback].
        SyncEntity[] children = getMembers()
                .toArray(new SyncEntity[getMembers().size() + (fallbackMember != null ? 1 : 0)]);
        if (fallbackMember != null)
        {
            children[children.length - 1] = fallbackMember;
        }
        return children;
    }

    @Override
    public void preload(List<SyncEntity> list)
    {
    }

    @Override
    public boolean isGroup()
    {
        return true;
    }


    @Override
    public boolean hasFlags(int flags)
    {
        // True when flags holds only bits 1 and 8: 0, 1, 8 and 9 pass, while 2 fails.
        return (flags & 9) == flags;
    }

    @Override
    public void loadFromCursor(Cursor cursor)
    {
        rowId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Groups._ID));

        // SOURCE_ID holds the remote id as URL-safe Base64 without wrapping; a value that fails to
        // decode or does not start with http leaves source null, so the group is treated as new.
        // An empty column leaves source as it was.
        String base64 = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.SOURCE_ID));
        if (!TextUtils.isEmpty(base64))
        {
            try
            {
                source = new String(Base64.decode(base64, Base64.URL_SAFE | Base64.NO_WRAP));
                if (!source.startsWith("http"))
                {
                    Logger.warning("org.dmfs.contacts.Group", "illegal source '" + source + "' in group " +
                            rowId + " - assuming new group");
                    source = null;
                }
            }
            catch (Exception e)
            {
                Logger.warning("org.dmfs.contacts.Group", "illegal base-64 '" + base64 + "' in group: " + rowId + " - assuming new group");
                source = null;
            }
        }
        etag = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.SYNC1));
        boolean dirty = cursor.getInt(cursor.getColumnIndex(ContactsContract.Groups.DIRTY)) != 0;
        boolean deleted = cursor.getInt(cursor.getColumnIndex(ContactsContract.Groups.DELETED)) != 0;
        // Precedence is deleted, then missing source, then dirty: a row that is both deleted and
        // dirty yields 4, and a dirty row without a source yields 2.
        state = deleted ? 4 : TextUtils.isEmpty(source) ? 2 : dirty ? 3 : 1;
        syncTag = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.SYNC2));

        // The fallback member is rebuilt from the same row, replacing any previous one.
        fallbackMember = new FallbackMember(cursor);

        // An empty SYNC3 takes the adapter-wide default, and any type other than the single
        // accepted string throws.
        groupType = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.SYNC3));
        if (TextUtils.isEmpty(groupType))
        {
            groupType = SyncAdapter.groupType;
        }
        if (!"apple".equals(groupType))
        {
            throw new IllegalArgumentException(fallbackMember + " has an unsupported grouptype: " + groupType);
        }


        Logger.debug("org.dmfs.contacts.Group","group: " + (source != null ? source.substring(source.lastIndexOf('/') + 1) : null) + " " + etag + " " + state + " " + dirty + " " + deleted);

    }

    @Override
    public void loadMemberFromCursor(Cursor cursor)
    {
        try
        {
            // Relies on the groupType set by loadFromCursor; a row that fails to build is logged
            // and skipped, so one bad row does not stop the load.
            GroupMember member = new GroupMember(cursor, groupType);
            getMembers().add(member);
        }
        catch (Exception e)
        {
            Logger.verbose("org.dmfs.contacts.Group","couldn't load member from cursor");
            e.printStackTrace();
        }
    }


    /**
     * Widening this test changes what the entity constructor, copyFrom and isSameEntity accept.
     */
    protected boolean isCompatible(SyncEntity entity)
    {
        return entity instanceof ContainerEntity;
    }


    public void markDeleted()
    {
        // only mark as changed on the first deletion
        changed |= !pendingDelete;
        // commit clears this once the delete has been queued; the branches for states 3 and 6
        // never check it.
        pendingDelete = true;
    }
}
