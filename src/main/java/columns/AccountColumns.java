package columns;

import app.query.f_2;

/**
 * The projection of the two columns that hold an account: its name column and its type column.
 */
public final class AccountColumns<T> implements f_2<T>
{
	private final String nameColumn;
	private final String typeColumn;


	public AccountColumns(String nameColumn, String typeColumn)
	{
		this.nameColumn = nameColumn;
		this.typeColumn = typeColumn;
	}


	@Override
	public String[] toArray()
	{
		return new String[] { nameColumn, typeColumn };
	}
}
