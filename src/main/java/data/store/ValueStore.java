package data.store;

import app.query.ColumnValues;
import app.query.Entity;
import app.query.QueryFactory;
import app.query.Row;

import entity.QueryEntity;

/**
 * Row that holds column values together with an entity built from them.
 *
 * @param <T> Class with which to associate.
 */
public final class ValueStore<T> implements Row<T>
{

	private final ColumnValues<T> valueList;
	private final Entity<T> mutableView;

	public ValueStore(final QueryFactory<T> queryFactory,
					  ColumnValues<T> values)
	{
		super();
		this.valueList = values;
		// The entity is built once from the same values; entity() always returns this one
		// instance.
		mutableView = new QueryEntity<>(queryFactory, values);
	}

	@Override
	public Entity<T> entity()
	{
		return mutableView;
	}

	@Override
	public ColumnValues<T> values()
	{
		return valueList;
	}
}
