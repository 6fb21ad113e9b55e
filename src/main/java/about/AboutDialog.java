package about;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A dialog that shows the app's name and version, an HTML page from the app's assets and an about text.
 */
public class AboutDialog
{
	/**
	 * The path of an HTML page in the app's assets.
	 */
	public static final class AssetPath
	{
		final String path;


		private AssetPath(String path)
		{
			this.path = path;
		}


		public static AssetPath of(String path)
		{
			return new AssetPath(path);
		}
	}

	/**
	 * A string resource with the about text.
	 */
	public static final class AboutText
	{
		final int resId;


		private AboutText(int resId)
		{
			this.resId = resId;
		}


		public static AboutText of(int resId)
		{
			return new AboutText(resId);
		}
	}

	private final Context context;
	private String title;
	private AssetPath content;
	private AboutText text;


	public AboutDialog(Context context)
	{
		this.context = context;
	}


	/**
	 * Sets the title to the app's name and version.
	 */
	public void setDefaults()
	{
		CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
		String version = "";
		try
		{
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// no version
		}
		title = version == null ? label.toString() : label + " " + version;
	}


	public void setContent(AssetPath content)
	{
		this.content = content;
	}


	public void setText(AboutText text)
	{
		this.text = text;
	}


	public void show()
	{
		StringBuilder html = new StringBuilder();
		if (text != null)
		{
			html.append(context.getString(text.resId));
		}
		if (content != null)
		{
			try (InputStream in = context.getAssets().open(content.path))
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, read);
				}
				html.append(out.toString("UTF-8"));
			}
			catch (IOException e)
			{
				// no such asset
			}
		}
		TextView view = new TextView(context);
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		view.setPadding(padding, padding, padding, padding);
		view.setText(Html.fromHtml(html.toString()));
		view.setMovementMethod(LinkMovementMethod.getInstance());
		new AlertDialog.Builder(context).setTitle(title).setView(view).setPositiveButton(android.R.string.ok, null).show();
	}
}
