package recurrence;

/**
 * Thrown when a recurrence rule can not be parsed.
 */
public class InvalidRecurrenceRuleException extends Exception
{
	public InvalidRecurrenceRuleException()
	{
		super();
	}


	public InvalidRecurrenceRuleException(String message)
	{
		super(message);
	}


	public InvalidRecurrenceRuleException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
