/*
 * Lookups that return raw contact editors for groups by title, by id or all, plus membership
 * visits.
 */
package app.contacts;

public interface GroupQuery
{
	public boolean visitMemberships(long id, CursorVisitor visitor);

	public RawContactEditor getGroupByTitle(String title);

	public RawContactEditor getAllGroups();

	public RawContactEditor getGroupById(long id);
}
