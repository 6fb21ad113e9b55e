package app.procedure;

/**
 * A job that is done with an argument.
 */
public interface Procedure<T>
{
	void execute(T argument);
}
