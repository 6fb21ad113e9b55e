/*
 * Starts the info screen and checks that the text of all its views, gathered depth-first from the
 * window's view tree, contains two phrases of its default content.
 */
package triggers;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.dmfs.android.info.InfoActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest
{
	@Test
	public void infoScreenShowsItsDefaultAsset()
	{
		InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();

		String text = collectText(activity.getWindow().getDecorView());
		assertTrue(text, text.contains("About this app"));
		assertTrue(text, text.contains("Syncs calendars, tasks and contacts"));
	}


	/**
	 * Returns a TextView's text plus a newline, or the text of a group's children joined in order;
	 * any other view gives an empty string. The TextView case returns first, so a TextView
	 * subclass that is also a group is not searched.
	 */
	private static String collectText(View view)
	{
		if (view instanceof TextView)
		{
			return ((TextView) view).getText().toString() + "\n";
		}
		StringBuilder result = new StringBuilder();
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
			{
				result.append(collectText(((ViewGroup) view).getChildAt(i)));
			}
		}
		return result.toString();
	}
}
