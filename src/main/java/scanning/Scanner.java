package scanning;

import states.State;
import states.Terminal;
import tokens.Token;


/**
 * Walks a source for a {@link KeyFactory}, handing out the tokens to match one after the other.
 */
public abstract class Scanner<T>
{
	protected State state = State.DEFAULT;


	public State state()
	{
		return state;
	}


	public abstract KeyFactory<T> getFactory();


	/**
	 * Called when a token has been matched (or failed to match), with the source position behind it.
	 */
	protected abstract void closeTerminal(Key<T> key, int newPos, Terminal terminal);


	public abstract Token nextScanner();


	public abstract void finish(Key<T> key);
}
