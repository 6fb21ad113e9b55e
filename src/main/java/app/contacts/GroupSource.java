/*
 * Hands out group editors for new, title-bound or id-bound syncs and visits one group's
 * memberships.
 */
package app.contacts;

public interface GroupSource
{
	public GroupEditor newSync();

	public boolean visitMemberships(long id, CursorLoadable loadable);

	public GroupEditor newSyncForTitle(String title);

	public GroupEditor newSyncForId(long id);
}
