package sync;

import java.io.IOException;
import java.util.List;

import model.SyncEntity;

/**
 * A set of {@link SyncEntity}s taking part in a sync: a collection on the server, a calendar or task list on the device, or an entity holding child
 * entities (an event with its alarms, a contact with its rows).
 */
public interface SyncSource
{
	/**
	 * Returns the entity of this source that matches the given one (see {@link SyncEntity#isSameEntity(SyncEntity)}), or {@code null}.
	 */
	SyncEntity findMatching(SyncEntity entity) throws Exception;


	/**
	 * Adds a new entity made from the given one (of the other source) and returns it.
	 */
	SyncEntity addEntity(SyncEntity entity) throws Exception;


	/**
	 * Tells the source that the entity with the given id has a new version.
	 */
	void onEtagUpdated(String id, String etag) throws IOException;


	/**
	 * The name or URL of this source.
	 */
	String getUrl();


	/**
	 * The version of this source, or {@code null}.
	 */
	String getEtag();


	/**
	 * Writes all pending changes. Returns whether anything was written.
	 */
	boolean commit(SyncContext context) throws Exception;


	/**
	 * Removes the given entity (on commit).
	 */
	void removeEntity(SyncEntity entity) throws Exception;


	/**
	 * All entities of this source.
	 */
	SyncEntity[] getEntities() throws Exception;


	/**
	 * Whether this source can take the given flags (a bit mask of the sync mode).
	 */
	boolean supportsFlags(int flags);


	/**
	 * Loads the given entities in one go, before they are read one by one.
	 */
	void preload(List<SyncEntity> entities) throws Exception;
}
