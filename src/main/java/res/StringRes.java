/*
 * Gives each string resource the code uses a constant in this class, each holding the same id as
 * the R.string field it is assigned from. Other classes refer to these fields, so a renamed
 * resource only needs the right-hand side changed here. Several fields share one resource under
 * different Java names, and the Java name does not always match the resource name.
 */
package res;

import com.taltevel.auerswald.R;


/**
 * String resources the code reads from this package.
 */
public final class StringRes
{
	/**
	 * The copy_ fields cover the states of a copy run (progress, waiting, complete) and the button
	 * labels for running and done.
	 */
	public static final int about_text = R.string.about_text;
	public static final int import_notification_title = R.string.import_notification_title;
	public static final int copy_progress = R.string.copy_progress;
	public static final int copy_complete = R.string.copy_complete;
	public static final int copy_waiting = R.string.copy_waiting;
	public static final int copy_running_button = R.string.copy_running_button;
	public static final int copy_done_button = R.string.copy_done_button;
	public static final int local_account = R.string.local_account;
	public static final int local_account_type = R.string.local_account_type;
	public static final int account_added = R.string.account_added;
	/**
	 * Same id as PRIMARY_ACCOUNT_TYPE below; both names read R.string.account_type.
	 */
	public static final int account_type = R.string.account_type;
	public static final int and = R.string.and;
	/**
	 * Same id as APP_NAME below; both read R.string.app_name.
	 */
	public static final int app_name = R.string.app_name;
	/**
	 * The Java name differs from the resource: this reads R.string.addressbooks_authority.
	 */
	public static final int authority = R.string.addressbooks_authority;
	public static final int back = R.string.back;
	/**
	 * The certificate_ fields belong together with certificate_query and trusted_certificate
	 * further down; renaming one resource means finding each of them.
	 */
	public static final int ca_alias = R.string.ca_alias;
	public static final int certificate_fingerprint = R.string.certificate_fingerprint;
	public static final int certificate_issuer = R.string.certificate_issuer;
	public static final int certificate_message = R.string.certificate_message;
	public static final int certificate_subject = R.string.certificate_subject;
	public static final int certificate_title = R.string.certificate_title;
	/**
	 * The default_ fields are read as strings by id, so whatever parses them must accept the
	 * resource text as written.
	 */
	public static final int default_preemptive_auth = R.string.default_preemptive_auth;
	public static final int default_proxy_type = R.string.default_proxy_type;
	public static final int default_socket_timeout = R.string.default_socket_timeout;
	public static final int default_sync_interval = R.string.default_sync_interval;
	/**
	 * The error_ fields are separate ids per failure kind (authentication, connection, protocol,
	 * unknown host, url); error_title is the shared heading.
	 */
	public static final int error_authentication = R.string.error_authentication;
	public static final int error_connection = R.string.error_connection;
	public static final int error_icloud = R.string.error_icloud;
	public static final int error_invalid_url = R.string.error_invalid_url;
	public static final int error_protocol = R.string.error_protocol;
	public static final int error_title = R.string.error_title;
	public static final int error_unknown_host = R.string.error_unknown_host;
	public static final int error_url = R.string.error_url;
	public static final int group_type = R.string.group_type;
	public static final int next = R.string.next;
	public static final int next_steps_message = R.string.next_steps_message;
	public static final int next_steps_title = R.string.next_steps_title;
	public static final int progress_checking = R.string.progress_checking;
	public static final int required_header = R.string.required_header;
	public static final int select_address_books_title = R.string.select_address_books_title;
	public static final int select_certificate = R.string.select_certificate;
	public static final int send_log = R.string.send_log;
	public static final int sign_up_html = R.string.sign_up_html;
	public static final int skip_account_name_dialog = R.string.skip_account_name_dialog;
	public static final int title_with_provider = R.string.title_with_provider;
	public static final int trusted_certificate = R.string.trusted_certificate;
	public static final int url_help = R.string.url_help;
	public static final int username_as_account_name = R.string.username_as_account_name;
	public static final int verifier_data = R.string.verifier_data;
	public static final int verifier_type = R.string.verifier_type;
	/**
	 * The upper-case fields form a second naming scheme; APP_NAME and PRIMARY_ACCOUNT_TYPE
	 * duplicate app_name and account_type above, so either name yields the same string.
	 */
	public static final int APP_NAME = R.string.app_name;
	public static final int EDIT_SETTINGS_BUTTON = R.string.edit_settings_button;
	public static final int EDIT_SETTINGS_DESCRIPTION = R.string.edit_settings_description;
	public static final int EDIT_SETTINGS_TITLE = R.string.edit_settings_title;
	public static final int IMPORT_CONTACTS_BUTTON = R.string.import_contacts_button;
	public static final int IMPORT_CONTACTS_DESCRIPTION = R.string.import_contacts_description;
	public static final int IMPORT_CONTACTS_TITLE = R.string.import_contacts_title;
	public static final int PRIMARY_ACCOUNT_TYPE = R.string.account_type;
	/**
	 * The Java name differs from the resource: this reads R.string.addressbook_account_type, not
	 * account_type.
	 */
	public static final int SECONDARY_ACCOUNT_TYPE = R.string.addressbook_account_type;
	/**
	 * The WORKAROUND_ fields include a package name read as a string resource, so its text must
	 * stay a valid package name.
	 */
	public static final int WORKAROUND_APP_NAME = R.string.workaround_app_name;
	public static final int WORKAROUND_BUTTON = R.string.workaround_button;
	public static final int WORKAROUND_DESCRIPTION = R.string.workaround_description;
	public static final int WORKAROUND_PACKAGE = R.string.workaround_package;
	public static final int WORKAROUND_TITLE = R.string.workaround_title;
	/**
	 * The davauthenticator_ fields cover the verification outcomes (success, I/O error, SSL error,
	 * SSL host error) and the in-progress text.
	 */
	public static final int androiddav_error = R.string.androiddav_error;
	public static final int davauthenticator_verification_io_error = R.string.davauthenticator_verification_io_error;
	public static final int davauthenticator_verification_ssl_error = R.string.davauthenticator_verification_ssl_error;
	public static final int davauthenticator_verification_ssl_error_host = R.string.davauthenticator_verification_ssl_error_host;
	public static final int davauthenticator_verification_successful = R.string.davauthenticator_verification_successful;
	public static final int davauthenticator_verifying = R.string.davauthenticator_verifying;
	public static final int certificate_query = R.string.certificate_query;
	public static final int certificate_query_description = R.string.certificate_query_description;
	/**
	 * The last field; a new resource constant can go anywhere in the class, since order has no
	 * effect.
	 */
	public static final int view_icloud_workaround = R.string.view_icloud_workaround;
}
