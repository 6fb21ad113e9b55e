package app.query.ordering;

import app.query.ColumnList;
import app.query.CursorLoader;
import app.query.Projection;
import iterables.DelegatingIterable;
import iterables.QueryIterable;

/**
 * The rows the loader gives for the selection, with the given columns, in the loader's order.
 */
public final class OrderedQuery<T> extends DelegatingIterable<T>
{
	public OrderedQuery(CursorLoader<T> loader, ColumnList<? super T> columns, Projection<? super T> selection)
	{
		super(new QueryIterable<>(loader, columns, selection));
	}
}
