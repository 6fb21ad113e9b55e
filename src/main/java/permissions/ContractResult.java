package permissions;

/**
 * A result that a {@link ResultContract} has without starting an activity.
 */
public final class ContractResult<T>
{
	private final T value;


	public ContractResult(T value)
	{
		this.value = value;
	}


	public T getValue()
	{
		return value;
	}
}
