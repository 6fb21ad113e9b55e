// Stand-in for the XML object library's property holder (shortened name zf.PropertyHolder): the set of
// properties a request carries, cleared for reuse.
package zf;

public interface PropertyHolder
{
    void clear();
}
