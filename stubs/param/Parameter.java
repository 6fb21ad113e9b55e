// Stand-in for the XML library's element parameter: a setting an element is built with (an attribute
// or option of the element).
package param;

public interface Parameter
{
}
