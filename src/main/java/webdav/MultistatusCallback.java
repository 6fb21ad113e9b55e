package webdav;

/**
 * Receives each response of a multistatus as soon as it has been parsed.
 */
public interface MultistatusCallback
{
	/**
	 * @param response
	 *         The response just parsed.
	 * @return <code>true</code> if the response has been dealt with and is not to be kept by the parser, <code>false</code> to keep it.
	 */
	boolean onResponse(DavResponse response);
}
