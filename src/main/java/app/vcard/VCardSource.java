/*
 * Adapts a DAV address-book client into a sync source whose entities are VCardSyncEntity cards
 * kept in one shared map keyed by id. getEntities() fills that map from the client's changed,
 * added and deleted item lists, and findMatching() and addEntity() insert into the same map.
 * commit() pushes every cached card. removeEntity() only flags a card, so its server delete
 * happens in the next commit().
 */
package app.vcard;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import contacts.ContainerEntity;

import logging.Logger;

import sync.SyncContext;
import sync.SyncSource;

import model.SyncEntity;

import app.dav2.DavClient;

public class VCardSource implements SyncSource {
    private final DavClient storage;

    /**
     * Entries are never removed here, so a later put with the same id replaces the card cached
     * before it.
     */
    private Map<String, VCardSyncEntity> entitiesByHref = new HashMap<String, VCardSyncEntity>();

    public VCardSource(final DavClient storage) {
        this.storage = storage;
    }

    @Override
    public SyncEntity findMatching(final SyncEntity syncEntity) throws Exception {
        final String uid = syncEntity.getId();
        // An id not yet cached gets a new card with an empty etag, and that card is stored so a
        // second lookup returns the same object.
        SyncEntity entity = entitiesByHref.get(uid);
        if (entity != null)
            return entity;
        // The initial state is 1 when the client reports a complete sync, otherwise 4.
        entity = new VCardSyncEntity(storage, uid, "",
                storage.isSyncComplete() ? 1 : 4);
        entitiesByHref.put(uid, (VCardSyncEntity) entity);
        return entity;
    }

    @Override
    public SyncEntity addEntity(final SyncEntity fromEntity) throws Exception {
        if (ContainerEntity.class.isInstance(fromEntity)) {
            final VCardSyncEntity aVCard = new VCardSyncEntity(fromEntity, storage);
            String uid = aVCard.getId();
            // A card built from a local contact may have no href yet; its toString() then serves
            // as the key so commit() still reaches it.
            if (TextUtils.isEmpty(uid))
                uid = aVCard.toString();
            entitiesByHref.put(uid, aVCard);
            return aVCard;
        }
        return null;
    }

    @Override
    public void onEtagUpdated(final String id, final String etag) {
    }

    @Override
    public String getUrl() {
        return "org.dmfs.vcardadapter.VCardSource";
    }

    @Override
    public String getEtag() {
        return null;
    }

    @Override
    public boolean commit(final SyncContext permitted) throws Exception {
        boolean hasChanged = false;
        // |= rather than || so every card's commit() runs even after an earlier one reports a
        // change.
        for (final VCardSyncEntity part : entitiesByHref.values()) {
            hasChanged |= part.commit(permitted);
        }
        return hasChanged;
    }

    /**
     * Only sets the card's dirty flag; the server delete is done by that card's commit().
     */
    @Override
    public void removeEntity(final SyncEntity part) {
        if (part == null)
            return;
        ((VCardSyncEntity) part).markDeleted();
    }

    @Override
    public SyncEntity[] getEntities() {
        // An id that appears in several lists keeps the state from the last loop, so the deleted
        // list (4) wins over added (5), which wins over changed (3).
        for (final Iterator<String> it = storage.getChangedItems(); it.hasNext();) {
            final String uid = it.next();
            entitiesByHref.put(uid, new VCardSyncEntity(storage, uid, storage.getEtag(uid), 3));
        }
        for (final Iterator<String> it = storage.getAddedItems(); it.hasNext();) {
            final String uid = it.next();
            entitiesByHref.put(uid, new VCardSyncEntity(storage, uid, storage.getEtag(uid), 5));
        }
        for (final Iterator<String> it = storage.getDeletedItems(); it.hasNext();) {
            final String uid = it.next();
            entitiesByHref.put(uid, new VCardSyncEntity(storage, uid, storage.getEtag(uid), 4));
        }
        return entitiesByHref.values().toArray(new SyncEntity[] {});
    }

    @Override
    public boolean supportsFlags(final int flags) {
        // (flags & mask) == flags accepts only flags with no bits outside the mask: with a
        // complete sync, 0x10 and 0x12 pass and 0x11 fails; otherwise only 0 and 1 pass.
        return (storage.isSyncComplete()) ? (flags & 0x12) == flags
                : (flags & 1) == flags;
    }

    @Override
    public void preload(final List<SyncEntity> subEntities) throws Exception {
        // Entities with empty ids are skipped, and fetchCards() is called only when at least one
        // id remains.
        final List<String> hrefs = new ArrayList<String>();
        for (final SyncEntity it : subEntities) {
            final String uid = it.getId();
            if (!TextUtils.isEmpty(uid))
                hrefs.add(uid);
        }
        Logger.info("org.dmfs.vcardadapter.VCardSource", "preloading " + hrefs.size() + " entities");
        if (hrefs.size() > 0)
            storage.fetchCards(hrefs);
    }
}
