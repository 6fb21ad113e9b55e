package app.db.sort;

import app.query.ColumnList;

/**
 * The column that rows are sorted by, as the one column to read.
 */
public final class SortKey<T> implements ColumnList<T>
{
	private final String column;


	public SortKey(String column)
	{
		this.column = column;
	}


	@Override
	public String[] toArray()
	{
		return new String[] { column };
	}
}
