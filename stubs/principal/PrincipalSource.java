// Stand-in for principal.PrincipalSource, the DAV library's mark of a property whose value names a
// principal (RFC 3744), such as DAV:current-user-principal.
package principal;

public interface PrincipalSource
{
}
