// Stand-in for app.query.k_2, the shortened library name of a row of a query result: an app.query.Row.
package app.query;

public interface k_2<T> extends Row<T>
{
}
