// Stand-in for wf.c_2, the XML object library's context (shortened name): the set of element
// descriptors registered together.
package wf;

public class c_2 extends Scope
{
}
