// Stand-in for u9.g_2, the HTTP library's request executor (shortened name) that a discovery handler
// sends its requests with. No member of it is called by the code.
package u9;

public interface g_2
{
}
