package functions;

/**
 * Adds a value to an accumulated result and returns the new result.
 */
public interface Accumulator<Result, Value>
{
	Result apply(Result result, Value value);
}
