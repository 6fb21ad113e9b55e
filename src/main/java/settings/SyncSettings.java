package settings;

/**
 * Process-wide contact sync settings, set by the contact sync adapter before the first sync runs.
 */
public final class SyncSettings
{
	/**
	 * {@code true} once the sync adapter has set the flags below (the field mappings wait for it).
	 */
	public static volatile boolean initialized = false;

	/**
	 * Whether the extended contact fields (organization, notes, URLs, nicknames, groups, IM, phonetic names, relations) are synced.
	 */
	public static volatile boolean syncEnabled = true;


	private SyncSettings()
	{
	}
}
