package model;

import java.net.URI;

import certconfig.CertificateConfig;

/**
 * One service (e.g. "caldav") of an account, as the account service describes it.
 */
public interface AccountInfo
{
	/**
	 * The key of the service, e.g. "caldav".
	 */
	String getKey();


	/**
	 * The URL of the service.
	 */
	URI getUri();


	/**
	 * Which certificates to trust when talking to the service.
	 */
	CertificateConfig getCertificateConfig();
}
