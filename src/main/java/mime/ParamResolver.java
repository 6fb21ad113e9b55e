package mime;

/**
 * Names parameters that are written without a name (vCard 2.1 style, e.g. the <code>HOME</code> in <code>TEL;HOME:...</code>).
 */
public interface ParamResolver
{
	/**
	 * Returns the name of the parameter the given value belongs to, or <code>null</code> if unknown.
	 */
	String resolveParamName(String paramValue);
}
