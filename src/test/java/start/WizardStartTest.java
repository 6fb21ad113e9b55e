/*
 * Starts the app from its launch intent under Robolectric: the launcher finishes and starts the
 * fragment host, and the texts of the host's shown views are checked. Without permissions, the
 * first step asks for them. With the calendar and contacts permissions granted first, the wizard
 * reaches its completion text and leaves one pending job for the account update service. With the
 * application meta data removed, creating the launcher throws. The service-binding property is set
 * before each test and cleared after it.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltevel.auerswald.R;
import com.taltevel.smoothsetup.DynamicWizardActivity;
import com.taltevel.smoothsetup.MicroFragmentHostActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WizardStartTest
{
    /**
     * JUnit makes a new instance for each test and Robolectric makes a new application, so grants
     * and meta data changes stay within one test.
     */
    private final Application app = RuntimeEnvironment.getApplication();


    @Before
    public void bindRealServices()
    {
        // Android binds the wizard service the manifest declares: let Robolectric create it and call onBind.
        System.setProperty("robolectric.bindRealServices", "true");
    }


    @After
    public void reset()
    {
        // The property is cleared so it does not stay set for later test classes in the same JVM.
        System.clearProperty("robolectric.bindRealServices");
    }


    @Test
    public void launcherShowsFirstWizardStep()
    {
        List<String> texts = texts(startFromLauncher().findViewById(android.R.id.content), new ArrayList<>());
        assertTrue(texts.toString(), texts.contains("Permissions"));
        assertTrue(texts.toString(), texts.contains("Grant access"));
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.smoothsetup_permissions_message)));
    }


    @Test
    public void grantedPermissionsLeadToTheJobAndTheLastStep()
    {
        // All four are granted before the start, so the wizard can move past the permission step
        // without asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        List<String> texts = texts(startFromLauncher().findViewById(android.R.id.content), new ArrayList<>());
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.smoothsetup_message_setup_completed)));
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals("com.taltevel.auerswald.AccountUpdateService", jobs.get(0).getService().getClassName());
    }


    @Test
    public void missingMetaDataStopsTheStart()
    {
        // This changes the package manager's own package info, so the launch below reads null
        // application meta data.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        RuntimeException e = assertThrows(RuntimeException.class, () -> Robolectric.buildActivity(DynamicWizardActivity.class, launch).create());
        assertEquals("Missing com.taltevel.meta.WIZARD_SERVICE_META meta field", e.getMessage());
    }


    /**
     * Starts the launcher as Android does, then the activity it starts, and runs what they post.
     */
    private Activity startFromLauncher()
    {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(DynamicWizardActivity.class.getName(), launch.getComponent().getClassName());
        Activity launcher = Robolectric.buildActivity(DynamicWizardActivity.class, launch).setup().get();
        // The launcher only hands over: it finishes and leaves the next activity in the
        // application's queue of started activities.
        assertTrue(launcher.isFinishing());

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MicroFragmentHostActivity.class.getName(), next.getComponent().getClassName());
        Activity host = Robolectric.buildActivity(MicroFragmentHostActivity.class, next).setup().get();
        // Runs the work the activities posted to the main thread, so the wizard step is laid out
        // before its texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }


    /**
     * A depth-first walk that appends the text of each shown TextView to the given list and
     * returns that list. For example, a layout with a visible "A" and a hidden "B" yields [A].
     */
    private static List<String> texts(View view, List<String> texts)
    {
        if (view instanceof TextView && view.isShown())
        {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
            {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }
}
