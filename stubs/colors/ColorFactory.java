// Stand-in for the colour-picker library's colour factory (package renamed to "colors"; not served by a
// registry): makes the index-th of count colours.
package colors;

public interface ColorFactory
{
	int getColor(int index, int count);
}
