/*
 * Gives the app's view ids, and one platform id, plain field names in this package, so other code
 * reads them here and not from the generated R class. Each field is a copy of one id value.
 */
package app.ids.main;

import com.taltevel.auerswald.R;


/**
 * View id resources the code reads from this package.
 */
public final class IdRes
{
	/**
	 * message and MESSAGE below both hold R.id.message, so either name finds the same view.
	 */
	public static final int message = R.id.message;
	public static final int title = R.id.title;
	public static final int send_button = R.id.send_button;
	public static final int disable_signature = R.id.disable_signature;
	public static final int MESSAGE = R.id.message;
	public static final int DONT_SHOW_AGAIN = R.id.dont_show_again;
	public static final int clear_client_cert = R.id.clear_client_cert;
	public static final int client_cert_button = R.id.client_cert_button;
	public static final int client_cert_label = R.id.client_cert_label;
	/**
	 * The two menu item ids get a menu_ prefix here, while their resource names are about and
	 * options.
	 */
	public static final int menu_about = R.id.about;
	public static final int menu_options = R.id.options;
	public static final int note = R.id.note;
	public static final int ok_button = R.id.ok_button;
	public static final int password = R.id.password;
	public static final int sign_up = R.id.sign_up;
	public static final int url = R.id.url;
	public static final int url_help_text = R.id.url_help_text;
	public static final int url_label = R.id.url_label;
	public static final int url_layout = R.id.url_layout;
	public static final int use_ssl = R.id.use_ssl;
	public static final int username = R.id.username;
	/**
	 * Camel-case name for the fragment_container id.
	 */
	public static final int fragmentContainer = R.id.fragment_container;
	public static final int toolbar = R.id.toolbar;
	public static final int menu_sync_settings = R.id.menu_sync_settings;
	public static final int menu_sync_now = R.id.menu_sync_now;
	public static final int edit_calendar = R.id.edit_calendar;
	public static final int title_layout = R.id.title_layout;
	public static final int color_preview = R.id.color_preview;
	public static final int color_button = R.id.color_button;
	public static final int sync_switch = R.id.sync_switch;
	public static final int visible_switch = R.id.visible_switch;
	public static final int settings_container = R.id.settings_container;
	public static final int grant_permissions = R.id.grant_permissions;
	public static final int CONTAINER = R.id.container;
	public static final int CLOSE = R.id.close;
	public static final int OPTIONAL_VIEW = R.id.optional_view;
	/**
	 * The platform's list id, taken from android.R and not from the app's own resources.
	 */
	public static final int list = android.R.id.list;
	public static final int label = R.id.label;
	/**
	 * accountName and account_name below are two separate ids, R.id.accountName and
	 * R.id.account_name, not two names for one view.
	 */
	public static final int accountName = R.id.accountName;
	public static final int account_list = R.id.account_list;
	public static final int progress_view = R.id.progress_view;
	public static final int account_name = R.id.account_name;
	public static final int account_type = R.id.account_type;
	public static final int contact_count = R.id.contact_count;
	public static final int select_all = R.id.select_all;
	public static final int select_none = R.id.select_none;
}
