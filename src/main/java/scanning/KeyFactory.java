package scanning;

import java.util.List;

import markers.ContentMarker;
import markers.MarkedValue;
import states.State;
import states.Terminal;
import tokens.Source;
import tokens.Token;


/**
 * Finds values of one kind in a {@link Source}: it makes the {@link Key}s that hold them and the {@link Scanner}s that
 * walk the source token by token, and it decides after each token whether scanning goes on.
 * <p>
 * As a {@link ContentMarker} it looks for its values in the lines of a block where a content line's name or a
 * parameter starts: at the start of each line and at each ';'.
 */
public abstract class KeyFactory<T> extends ContentMarker<T>
{
	@Override
	public void mark(List<byte[]> lines, List<MarkedValue> values)
	{
		for (byte[] line : lines)
		{
			Source source = new Source(line);
			for (int pos = 0; pos < line.length; pos++)
			{
				if (pos > 0 && line[pos] != ';')
				{
					continue;
				}
				source.seek(pos);
				Key<T> key = createKey();
				Scanner<T> scanner = createScanner(source);
				boolean goOn = true;
				while (goOn && scanner.state() != State.FINISHED)
				{
					Token token = scanner.nextScanner();
					if (!token.scan(0))
					{
						scanner.closeTerminal(key, source.position(), Terminal.MISMATCH);
						break;
					}
					goOn = scan(key, scanner, token, 0);
					scanner.closeTerminal(key, source.position(), Terminal.MATCH);
				}
				if (scanner.state() == State.FINISHED)
				{
					values.add(key);
				}
			}
		}
	}


	public abstract Key<T> createKey();


	public abstract Scanner<T> createScanner(Source source);


	/**
	 * Takes the token the scanner just handed out and matched. Returns whether scanning goes on.
	 */
	protected abstract boolean scan(Key<T> key, Scanner<T> scanner, Token token, int maxLength);

}
