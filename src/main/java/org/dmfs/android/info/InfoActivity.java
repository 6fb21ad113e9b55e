package org.dmfs.android.info;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An activity that can be used to show some information to the user.
 * <p>
 * The content can be given in the intent extras as a list of content definitions or as the name of an asset, or by an intent with an <code>asset:</code> URI.
 * If none of these is present, this activity uses the DEFAULT_ASSET key in the activity meta-data of the application's Android manifest file to get the path of
 * the asset it should load on start, e.g.
 * </p>
 * <ul>
 * <li>{@code <meta-data android:name="org.dmfs.android.info.DEFAULT_ASSET" android:value="info/info.html" />}</li>
 * </ul>
 * <p>
 * Beside delivering the content as an asset it is also possible to provide the content as a file, resource or even a string.
 * </p>
 */
public class InfoActivity extends Activity implements View.OnClickListener
{
	/**
	 * The log tag.
	 */
	private final static String TAG = "org.dmfs.android.info.InfoActivity";
	/**
	 * The pattern to find format specifiers.
	 */
	private final static Pattern FORMAT_SPECIFIER_PATTERN = Pattern
		.compile("%(\\d+\\$|\\(([a-zA-Z_@][a-zA-Z_0-9\\.]*)\\))?([-#+ 0,(]*)(\\d*)((\\.\\d+)?)([bBhHsScCdoxXeEfgGaAtT%n])");

	/**
	 * The pattern used to extract the title of HTML files.
	 */
	private final static Pattern TITLE_PATTERN = Pattern.compile("<title>([^<]+)</title>");

	/**
	 * The root layout.
	 */
	private ViewGroup rootLayout;
	/**
	 * The top-level content layout.
	 */
	private ViewGroup contentLayout;
	/**
	 * The content of the activity (for use with feedback mails).
	 */
	private String reportText;
	/**
	 * The asset manager used to read asset files.
	 */
	private AssetManager assetManager;
	/**
	 * The title of the activity/report.
	 */
	private String title;

	/**
	 * An image getter that loads drawable resources of this app by their name.
	 */
	private final Html.ImageGetter imageGetter = new Html.ImageGetter()
	{
		private Resources resources;


		@Override
		public Drawable getDrawable(String source)
		{
			if (resources == null)
			{
				resources = getResources();
			}
			int id = resources.getIdentifier(source, "drawable", getPackageName());
			if (id == 0)
			{
				return null;
			}
			else
			{
				Drawable drawable = resources.getDrawable(id);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				return drawable;
			}
		}
	};


	@TargetApi(11)
	private void addButtons(ArrayList<Parcelable> buttons)
	{
		if (buttons == null || buttons.size() == 0)
		{
			return;
		}

		LinearLayout buttonLayout;

		// create a suitable button bar
		if (Build.VERSION.SDK_INT >= 14)
		{
			buttonLayout = new LinearLayout(this, null, android.R.attr.buttonBarStyle);
		}
		else if (Build.VERSION.SDK_INT >= 11)
		{
			buttonLayout = new LinearLayout(this, null, android.R.attr.buttonBarStyle);
		}
		else
		{
			buttonLayout = new LinearLayout(this);
		}

		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonLayout.setLayoutParams(params);

		int id = 72739297;

		// now add all the buttons
		for (Parcelable p : buttons)
		{
			// initialize the button in the correct style
			Button button;

			// use button id good enough to use it as magic number in the onClick() method later
			id++;

			if (p instanceof Bundle)
			{
				Bundle buttonBundle = (Bundle) p;

				if (Build.VERSION.SDK_INT >= 14)
				{
					button = new Button(this, null, android.R.attr.buttonBarButtonStyle);
				}
				else
				{
					button = new Button(this);
				}

				button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
				button.setId(id);

				// set the buttons title
				if (buttonBundle.containsKey("button_title_string"))
				{
					button.setText(buttonBundle.getString("button_title_string"));
				}
				else if (buttonBundle.containsKey("button_title_id"))
				{
					button.setText(buttonBundle.getInt("button_title_id"));
				}
				else
				{
					// if there is no title set we can't add the button because it will be empty
					continue;
				}

				button.setOnClickListener(this);

				buttonLayout.addView(button);
			}
			else
			{
				Log.e(TAG, "invalid type for button definiton: " + p.getClass().getCanonicalName());
			}
		}

		rootLayout.addView(buttonLayout);
	}


	/**
	 * Adds some content to the current layout.
	 * 
	 * @param contents
	 *            The content definitions.
	 */
	private void addContents(ArrayList<Parcelable> contents)
	{
		// allocate enough memory to have a default capacity of just 8kB
		StringBuilder report = new StringBuilder(8096);

		for (Parcelable p : contents)
		{
			if (p instanceof Bundle)
			{
				Bundle contentBundle = (Bundle) p;

				String content = null;

				if (contentBundle.containsKey("content_string"))
				{
					content = contentBundle.getString("content_string");
				}
				else if (contentBundle.containsKey("content_resource"))
				{
					content = getString(contentBundle.getInt("content_resource"));
				}
				else if (contentBundle.containsKey("content_asset"))
				{
					content = readAsset(contentBundle.getString("content_asset"));
				}
				else if (contentBundle.containsKey("content_file"))
				{
					content = readFile(contentBundle.getString("content_file"));
				}

				String contentTitle = null;

				if (contentBundle.containsKey("content_title_string"))
				{
					contentTitle = contentBundle.getString("content_title_string");
				}
				else if (contentBundle.containsKey("content_title_resource"))
				{
					contentTitle = getString(contentBundle.getInt("content_title_resource"));
				}

				int titleStyle = contentBundle.getInt("content_title_style", 1);

				if (content == null)
					continue;

				boolean isHTML = contentBundle.getBoolean("html_content", false);

				View view;

				if (contentBundle.containsKey("content_view_id"))
				{
					// get the content view by it's id;
					view = findViewById(contentBundle.getInt("content_view_id"));
					if (view == null)
					{
						// if the view is null we can't do anything here
						continue;
					}
				}
				else
				{
					if (!TextUtils.isEmpty(contentTitle) && titleStyle != 0)
					{
						TextView titleView = new TextView(this);

						switch (titleStyle)
						{
							case 1:
								titleView.setText(contentTitle);
								titleView.setSingleLine();
								titleView.setEllipsize(TextUtils.TruncateAt.END);
								titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);

								contentLayout.addView(titleView);

								View vdiv = new View(this);
								vdiv.setBackgroundColor(0xff808080);

								contentLayout.addView(vdiv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

								break;

							case 2:
								titleView.setText(contentTitle + ":");
								contentLayout.addView(titleView);
								break;

							default:
								break;
						}
					}

					// we will just add a view to the layout
					view = new TextView(this);

					contentLayout.addView(view);
				}

				// resolve format parameters
				Bundle params = contentBundle.getBundle("content_keywords_params");

				content = formatContent(content, params);

				if (view instanceof TextView)
				{
					TextView textView = (TextView) view;

					if (isHTML)
					{
						textView.setMovementMethod(LinkMovementMethod.getInstance());
						textView.setText(Html.fromHtml(content, imageGetter, null));
					}
					else
					{
						textView.setText(content);
					}
				}
				else if (view instanceof Button)
				{
					Button button = (Button) view;

					// set the button text
					button.setText(content);
				}
				else if (view instanceof WebView)
				{
					WebView webView = (WebView) view;
					webView.loadData(content, "text/html", "UTF-8");
				}

				if (contentTitle != null)
				{
					switch (titleStyle)
					{
						case 1:
							// headline
							report.append("=== ").append(contentTitle).append(" ===\n");
							break;

						case 2:
							// subline
							report.append(contentTitle).append(": ");
							break;

						case 0:
							// do nothing
							break;
					}
				}

				report.append(content).append("\n\n");
			}
			else
			{
				Log.e(TAG, "invalid type for content definiton: " + p.getClass().getCanonicalName());
			}
		}

		// remember the content of the activity for later
		reportText = report.toString();
	}


	/**
	 * Prepare the content String for display.
	 * 
	 * @param content
	 *            The content String
	 * @param params
	 *            The named format parameters, may be <code>null</code>.
	 * @return The formated content.
	 */
	private String formatContent(String content, Bundle params)
	{
		List<String> paramNames;

		if (params != null)
		{
			paramNames = new ArrayList<String>(params.keySet());
		}
		else
		{
			paramNames = new ArrayList<String>(32);
		}

		List<Object> paramValues = new ArrayList<Object>(32);

		for (String name : paramNames)
		{
			String strValue = params.getString(name);
			if (strValue != null)
			{
				paramValues.add(strValue);
			}
			else
			{
				paramValues.add(params.getInt(name));
			}
		}

		StringBuilder sb = new StringBuilder(content.length());

		Matcher matcher = FORMAT_SPECIFIER_PATTERN.matcher(content);
		int pos = 0;

		while (matcher.find(pos))
		{
			// copy the text we skipped
			sb.append(content.substring(pos, matcher.start()));
			String name = matcher.group(2);
			if (paramNames.contains(name))
			{
				String type = matcher.group(7);
				int index = paramNames.indexOf(name);

				// start a new format specifier and add the format flags.
				sb.append("%").append(index + 1).append("$").append(matcher.group(3)).append(matcher.group(4)).append(matcher.group(5)).append(type);

				if (("s".equals(type) || "S".equals(type)) && paramValues.get(index) instanceof Integer)
				{
					// it's a string that has to be substituted by a locale specific string. Let's make it a string and fix the altered index.
					paramValues.set(index, getString((Integer) paramValues.get(index)));
				}
			}
			else if (name != null && name.startsWith("@"))
			{
				sb.append(resolveVariable(name).replaceAll("%", "%%"));
			}
			pos = matcher.end();
		}

		// append the rest of the text

		String formatted = sb.append(content.substring(pos)).toString();
		String report = String.format(formatted, paramValues.toArray());

		return report;
	}


	private String extractTitle(String content)
	{
		Matcher matcher = TITLE_PATTERN.matcher(content);
		if (matcher.find())
		{
			setTitle(matcher.group(1));
			content = matcher.replaceFirst("");
		}
		return content;
	}


	/**
	 * Load the given asset in the current locale if possible, otherwise load the asset in the default locale.
	 * 
	 * @param filename
	 *            The asset filename.
	 * @return An {@link InputStream} of the asset.
	 * @throws IOException
	 */
	private InputStream openLocalizedAsset(String filename) throws IOException
	{
		try
		{
			String locale = Locale.getDefault().getLanguage();
			return assetManager.open(locale + "/" + filename);
		}
		catch (Exception e)
		{
			// if locales are not supported, we open the default asset file. Safe to catch all exceptions, because all we try to achieve here is to open an asset
			// file.
			return assetManager.open(filename);
		}
	}


	/**
	 * Read a stream into a String.
	 * 
	 * @param is
	 *            The input stream to read from.
	 * @return The content of the stream.
	 * @throws IOException
	 */
	private String readStream(InputStream is) throws IOException
	{
		ByteArrayOutputStream os = null;
		try
		{
			os = new ByteArrayOutputStream();
			byte[] buffer = new byte[10240];
			int n = is.read(buffer, 0, buffer.length);

			while (n > 0)
			{
				os.write(buffer, 0, n);

				n = is.read(buffer, 0, buffer.length);
			}

			is.close();

			// success :-)
			return os.toString();
		}
		finally
		{
			if (is != null)
			{
				is.close();
			}
			if (os != null)
			{
				os.close();
			}
		}
	}


	/**
	 * Resolves symbolic variable names in format parameters.
	 * 
	 * @param name
	 *            The name of the variable.
	 * @return The value of the variable or an empty string if the variable could not be resolved.
	 */
	private String resolveVariable(String name)
	{
		if (name.startsWith("@android."))
		{
			if (name.equals("@android.model"))
			{
				return Build.MODEL;
			}
			else if (name.equals("@android.sdk"))
			{
				return Integer.toString(Build.VERSION.SDK_INT);
			}
			else if (name.equals("@android.release"))
			{
				return Build.VERSION.RELEASE;
			}
			else if (name.equals("@android.manufacturer"))
			{
				return Build.MANUFACTURER;
			}
			else if (name.equals("@android.product"))
			{
				return Build.PRODUCT;
			}
		}
		else if (name.startsWith("@locale."))
		{
			if (name.equals("@locale.lang"))
			{
				return Locale.getDefault().getLanguage();
			}
			else if (name.equals("@locale.country"))
			{
				return Locale.getDefault().getCountry();
			}
		}
		else if (name.startsWith("@app."))
		{
			PackageManager packageManager = getPackageManager();
			try
			{
				PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);

				if (name.equals("@app.package"))
				{
					// package name of this app
					return getPackageName();
				}
				else if (name.equals("@app.title"))
				{
					CharSequence applicationLabel = packageManager.getApplicationLabel(getApplicationInfo());
					// return package name if application label is null
					return applicationLabel == null ? getPackageName() : applicationLabel.toString();
				}
				else if (name.equals("@app.version"))
				{
					return packageInfo.versionName;
				}
				else if (name.equals("@app.version_code"))
				{
					return Integer.toString(packageInfo.versionCode);
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// ignored, the variable resolves to an empty string
			}

		}

		return "";
	}


	/**
	 * Check the theme of this activity and the application and apply a default activity theme if there is none or if it's a translucent theme.
	 */
	@TargetApi(14)
	private void applyTheme()
	{
		try
		{
			int theme = getPackageManager().getActivityInfo(getComponentName(), 1).theme;
			if (theme == 0)
			{
				theme = getApplicationInfo().theme;
			}
			if (theme == 0 || theme == android.R.style.Theme_Translucent || theme == android.R.style.Theme_Translucent_NoTitleBar
				|| theme == android.R.style.Theme_Translucent_NoTitleBar_Fullscreen)
			{
				if (Build.VERSION.SDK_INT >= 14)
				{
					setTheme(android.R.style.Theme_DeviceDefault);
				}
				else if (Build.VERSION.SDK_INT >= 11)
				{
					setTheme(android.R.style.Theme_Holo);
				}
				else
				{
					setTheme(android.R.style.Theme);
				}
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
	}


	/**
	 * Read an asset file's contents.
	 * 
	 * @param name
	 *            The name of the asset.
	 * @return The content of the asset as a String or <code>null</code> if there was an error.
	 */
	private String readAsset(String name)
	{
		if (assetManager == null)
		{
			assetManager = getResources().getAssets();
		}

		if (name != null)
		{
			try
			{
				return readStream(openLocalizedAsset(name));
			}
			catch (IOException e)
			{
				Log.e(TAG, "could not read asset file '" + name + "'");
				return null;
			}
		}

		return null;
	}


	/**
	 * Read a file and returns its contents as String. This method will return <code>null</code> if there was an error.
	 * 
	 * @param filename
	 *            The path of the file.
	 * @return The contents of the file as String or <code>null</code> on error.
	 */
	private String readFile(String filename)
	{
		if (filename != null)
		{
			try
			{
				return readStream(new FileInputStream(filename));
			}
			catch (IOException e)
			{
				Log.e(TAG, "could not read file '" + filename + "'");
				return null;
			}
		}
		return null;
	}


	/**
	 * Map a result code to a new one. This could be useful to map internal results to fixed ones.
	 * 
	 * @param resultCode
	 *            The original result code.
	 * @return The mapped result code
	 */
	public int mapResultCode(int resultCode)
	{
		return resultCode;
	}


	@Override
	public final void onClick(View button)
	{
		Bundle params = getIntent().getExtras();

		if (params != null)
		{
			// retrieve the buttons from the parameters
			ArrayList<Parcelable> buttons = params.getParcelableArrayList("org.dmfs.android.info.BUTTONS");

			// use the ID of the pressed button to find the correct definition in the array
			Bundle buttonDefintion = (Bundle) buttons.get(button.getId() - 72739298);

			int result = 0;

			if (buttonDefintion instanceof Bundle)
			{
				if (buttonDefintion.containsKey("button_result_code"))
				{
					result = buttonDefintion.getInt("button_result_code");
				}

				// execute action if any
				if (buttonDefintion.containsKey("button_pending_intent"))
				{
					PendingIntent pending = buttonDefintion.getParcelable("button_pending_intent");
					if (pending != null)
					{
						try
						{
							pending.send();
						}
						catch (PendingIntent.CanceledException e)
						{
							e.printStackTrace();
						}
					}
				}

				// create a mail with the activity content to send it to a developer.
				if (buttonDefintion.containsKey("button_function_code") && buttonDefintion.getInt("button_function_code") == 1)
				{
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_EMAIL, buttonDefintion.getStringArray("button_sentto_recipients"));
					intent.putExtra(Intent.EXTRA_SUBJECT, title == null ? "Report" : title);
					intent.putExtra(Intent.EXTRA_TEXT, reportText);

					intent.setType("text/plain");
					try
					{
						startActivity(Intent.createChooser(intent, "Send report"));
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Toast.makeText(this, "Could not send report.", Toast.LENGTH_LONG).show();
					}
				}
			}

			// set the activity result and finish the activity
			setResult(mapResultCode(result));
			finish();
		}
	}


	@TargetApi(14)
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// check for meta data first
		Bundle params = getIntent().getExtras();

		if (params != null && params.containsKey("org.dmfs.android.info.META"))
		{
			// determine theme to use
			Bundle metaData = params.getBundle("org.dmfs.android.info.META");
			if (metaData.containsKey("theme"))
			{
				// theme has been given explicitly
				setTheme(metaData.getInt("theme"));
			}
			else
			{
				if (metaData.getInt("dialog_theme", 0) > 0)
				{
					if (Build.VERSION.SDK_INT >= 14)
					{
						setTheme(android.R.style.Theme_DeviceDefault_Dialog);
					}
					else if (Build.VERSION.SDK_INT >= 11)
					{
						setTheme(android.R.style.Theme_Holo_Dialog);
					}
					else
					{
						setTheme(android.R.style.Theme_Dialog);
					}
				}
				else
				{
					// pick a theme suitable for an activity
					applyTheme();
				}
			}
		}
		else
		{
			// pick a theme suitable for an activity
			applyTheme();
		}

		super.onCreate(savedInstanceState);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int spacer = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, metrics);

		// create root layout
		rootLayout = new LinearLayout(this);
		LinearLayout.LayoutParams rootLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT);
		rootLayout.setLayoutParams(rootLayoutParams);

		((LinearLayout) rootLayout).setOrientation(LinearLayout.VERTICAL);

		// add a scroll view to embed the content layout
		ScrollView scrollView = new ScrollView(this);
		LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.f);

		scrollView.setLayoutParams(scrollViewParams);
		scrollView.setFillViewport(true);

		rootLayout.addView(scrollView);

		// allocate the content layout
		contentLayout = new LinearLayout(this);
		((LinearLayout) contentLayout).setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

		contentLayout.setLayoutParams(contentLayoutParams);

		contentLayout.setPadding(spacer, spacer, spacer, 0);

		scrollView.addView(contentLayout);

		setContentView(rootLayout);

		if (params != null && params.containsKey("org.dmfs.android.info.META"))
		{
			LayoutInflater inflater = getLayoutInflater();

			Bundle metaData = params.getBundle("org.dmfs.android.info.META");

			// inflate the view that will enclose the content
			if (metaData.containsKey("layout"))
			{
				inflater.inflate(metaData.getInt("layout"), contentLayout);
			}

			if (metaData.containsKey("title"))
			{
				setTitle(title = metaData.getString("title"));
			}
			else if (metaData.containsKey("title_id"))
			{
				setTitle(title = getString(metaData.getInt("title_id")));
			}
		}

		// use the resource bundle to fill the rootLayout
		if (params != null && params.containsKey("org.dmfs.android.info.CONTENT"))
		{
			// retrieve the resource bundles from the parameters
			ArrayList<Parcelable> buttons = params.getParcelableArrayList("org.dmfs.android.info.CONTENT");
			addContents(buttons);
		}
		// otherwise use the asset defined in the extra applied with the intent
		else if (params != null && params.containsKey("org.dmfs.android.info.CONTENT_ASSET"))
		{
			TextView contentView = new TextView(this);

			String filename = params.getString("org.dmfs.android.info.CONTENT_ASSET");
			String content = readAsset(filename);

			if (filename.endsWith(".html") || filename.endsWith(".htm"))
			{
				contentView.setMovementMethod(LinkMovementMethod.getInstance());
				contentView.setText(Html.fromHtml(content == null ? "" : content, imageGetter, null));
			}
			else
			{
				contentView.setText(content);
			}

			contentLayout.addView(contentView);
		}
		else
		{
			try
			{
				Uri data = getIntent().getData();
				if (data != null && "asset".equals(data.getScheme()))
				{
					TextView contentView = new TextView(this);
					String name = data.getSchemeSpecificPart();
					String content = readAsset(name);
					content = content == null ? "" : formatContent(content, null);

					if (name.endsWith(".html") || name.endsWith(".htm"))
					{
						contentView.setMovementMethod(LinkMovementMethod.getInstance());
						contentView.setText(Html.fromHtml(extractTitle(content), imageGetter, null));
					}
					else
					{
						contentView.setText(content);
					}

					contentLayout.addView(contentView);
				}
				else
				{
					// if there is no asset we use the DEFAULT_ASSET from the activity's metadata
					PackageManager packageManager = getPackageManager();

					ActivityInfo activityInfo = packageManager.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);

					Bundle metaData = activityInfo.metaData;
					if (metaData != null && metaData.containsKey("org.dmfs.android.info.DEFAULT_ASSET"))
					{
						TextView contentView = new TextView(this);

						String filename = metaData.getString("org.dmfs.android.info.DEFAULT_ASSET");
						String content = readAsset(filename);
						content = content == null ? "" : formatContent(content, null);

						if (filename.endsWith(".html") || filename.endsWith(".htm"))
						{
							contentView.setMovementMethod(LinkMovementMethod.getInstance());
							contentView.setText(Html.fromHtml(extractTitle(content), imageGetter, null));
						}
						else
						{
							contentView.setText(content);
						}
						contentLayout.addView(contentView);
					}
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Log.e(TAG, "could not get package info", e);
			}
		}

		// use the resource bundle to add buttons
		if (params != null && params.containsKey("org.dmfs.android.info.BUTTONS"))
		{
			// retrieve the resource the bundles from the parameters
			ArrayList<Parcelable> buttons = params.getParcelableArrayList("org.dmfs.android.info.BUTTONS");
			addButtons(buttons);
		}
	}


	@Override
	public void startActivity(Intent i)
	{
		Uri data = i.getData();
		if (data != null && "asset".equals(data.getScheme()))
		{
			// force this activity to handle "asset://" URIs
			i.setPackage(getPackageName());
		}

		super.startActivity(i);
	}


	@SuppressLint("NewApi")
	@Override
	public void startActivity(Intent intent, Bundle options)
	{
		Uri data = intent.getData();
		if (data != null && "asset".equals(data.getScheme()))
		{
			// force this activity to handle "asset://" URIs
			intent.setPackage(getPackageName());
		}

		super.startActivity(intent, options);
	}

}
