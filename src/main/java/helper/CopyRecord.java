package helper;

import batch.BatchItem;

/**
 * One raw contact to copy into a target account, as the copy-record store keeps it. Records of the same source contact
 * and target share a recordId and are copied together into one raw contact.
 */
public class CopyRecord implements BatchItem
{
	public long recordId;
	/**
	 * The source contact and raw contact, and the account of the raw contact.
	 */
	public long sourceId;
	public long rawContactId;
	public String accountName;
	public String accountType;
	public String targetAccountName;
	public String targetAccountType;
	/**
	 * The raw contact in the target account that the copy goes into, if there is one yet, and its version then.
	 */
	public Long destinationRawContactId;
	public int targetRawContactVersion;
	/**
	 * The raw contact the copy is to be joined with, if the source raw contacts are tagged.
	 */
	public Long aggregationRawContactId;
	public boolean photoOverride;
	public Integer contactGroup;
}
