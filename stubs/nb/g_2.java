// Stand-in for nb.g_2, a shortened library type: an element an account descriptor lists (g2.d_2.m()).
package nb;

public interface g_2
{
}
