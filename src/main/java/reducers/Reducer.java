package reducers;

import functions.Accumulator;

/**
 * The result of accumulating all values of an {@link Iterable} onto an initial value.
 */
public final class Reducer<Value, Result>
{
	private final Result initial;
	private final Accumulator<Result, ? super Value> accumulator;
	private final Iterable<Value> values;


	public Reducer(Result initial, Accumulator<Result, ? super Value> accumulator, Iterable<Value> values)
	{
		this.initial = initial;
		this.accumulator = accumulator;
		this.values = values;
	}


	public Result value()
	{
		Result result = initial;
		for (Value value : values)
		{
			result = accumulator.apply(result, value);
		}
		return result;
	}
}
