package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does (run with {@code mvn -q test -Dtest=StartApp}): launches the launcher activity of the
 * manifest, follows the activity it starts and prints what is on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        // Android binds the services the app asks for: the real ones, declared in the manifest.
        System.setProperty("robolectric.bindRealServices", "true");
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        while (intent != null)
        {
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedActivity();
        }
        System.clearProperty("robolectric.bindRealServices");
        System.out.println("On screen: " + activity.getClass().getName());
        dump(activity.getWindow().getDecorView(), "");
    }


    private static void dump(View view, String indent)
    {
        String id = "";
        if (view.getId() != View.NO_ID)
        {
            try
            {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            }
            catch (Resources.NotFoundException e)
            {
                id = " #" + view.getId();
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + (view.isShown() ? "" : " (hidden)"));
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
            {
                dump(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
