// Stand-in for app.query.f_2, the shortened library name of the list of columns a query reads: an
// app.query.ColumnList.
package app.query;

public interface f_2<T> extends ColumnList<T>
{
}
