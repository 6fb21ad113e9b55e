package calendar.sync;

/**
 * A common interface for a virtual attachment. An attachment may be saved as an extended property of an event. This interfaces hides the type of the
 * attachment and just provides common methods for it.
 */
public interface AttachmentInfo
{
	/**
	 * Return the url of this attachment. InlineAttachment returns <code>null</code>.
	 *
	 * @return A String representing the url.
	 */
	String getUrl();

	/**
	 * Return the file name of the attachment.
	 *
	 * @return The filename as a String.
	 */
	String getFileName();

	/**
	 * Return the size of the attachment.
	 *
	 * @return The size of the attachment as a long.
	 */
	long getSize();
}
