// Stand-in for c9.d_2, a shortened XML library type: the name of an element, a namespace and a local
// name.
package c9;

public interface d_2
{
    String name();

    String namespace();
}
