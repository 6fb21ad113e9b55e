package org.dmfs.dav.resources;

/**
 * A collection that tells which WebDAV privileges (RFC 3744) the current user has on it.
 */
public interface PrivilegeSupport
{
	/**
	 * The DAV: privileges, named with '_' where the XML name has '-'.
	 */
	enum Privilege
	{
		all, read, write, write_properties, write_content, write_acl, bind, unbind, unlock, read_acl, read_current_user_privilege_set
	}


	/**
	 * Whether the current user has the given privilege on the collection.
	 */
	boolean hasPrivilege(Privilege privilege);
}
