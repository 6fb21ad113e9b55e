/*
 * Gives the sync adapters named int ids of string resources for authentication and connection
 * failures, untrusted certificates, a missing workaround and its package, and the sync error
 * channel; the private constructor keeps the class from being instantiated.
 */
package resources;

import com.taltevel.auerswald.R;

/**
 * The string resources of the sync adapters.
 */
public final class SyncStrings
{
	public static final int acceptCertificates = R.string.accept_certificates;
	public static final int appName = R.string.app_name;
	public static final int authenticationError = R.string.sync_authentication_error;
	public static final int connectionError = R.string.sync_connection_error;
	public static final int connectionErrorMessage = R.string.sync_connection_error_message;
	/**
	 * Uses the same push_enabled_default resource as StringResources.showPushOption.
	 */
	public static final int pushEnabledDefault = R.string.push_enabled_default;
	public static final int syncErrorText = R.string.sync_error_text;
	public static final int syncErrorsChannel = R.string.sync_errors_channel;
	public static final int untrustedCertificate = R.string.sync_untrusted_certificate;
	public static final int workaroundDetails = R.string.workaround_details;
	public static final int workaroundMissing = R.string.workaround_missing;
	public static final int workaroundMissingMessage = R.string.workaround_missing_message;
	/**
	 * Holds the id of the workaround_package string resource, not a package name itself.
	 */
	public static final int workaroundPackage = R.string.workaround_package;


	private SyncStrings()
	{
	}
}
