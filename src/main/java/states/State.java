package states;

/**
 * The states of a scanner: nothing handed out yet, scanning, last token handed out, done.
 */
public enum State
{
	DEFAULT, START, END, FINISHED
}
