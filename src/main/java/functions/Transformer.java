package functions;

/**
 * Turns a value of one type into a value of another type.
 */
public interface Transformer<From, To>
{
	To transform(From in);
}
