// Stand-in for app.query.q_2, the shortened library name of the source of query cursors (a table of a
// provider client): an app.query.CursorLoader.
package app.query;

public interface q_2<T> extends CursorLoader<T>
{
}
