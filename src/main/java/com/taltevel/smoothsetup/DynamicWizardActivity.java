/*
 * Reads the application's meta-data, requires the key com.taltevel.meta.WIZARD_SERVICE_META, and
 * starts an InitWizardMicroFragment built from that key's string and the incoming intent. The
 * fragment is shown in MicroFragmentHostActivity, and this activity then finishes.
 */
package com.taltevel.smoothsetup;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.taltevel.smoothsetup.microfragments.InitWizardMicroFragment;
import com.taltevel.smoothsetup.utils.ApplicationInfoLoader;

import lc.a_2;

import org.dmfs.android.microfragments.MicroFragment;

import pc.b_2;

public final class DynamicWizardActivity extends Activity
{
    private void launchFragment(MicroFragment<?> fragment)
    {
        MicroFragmentHostActivity.launch(this, fragment);
        // Finishing here keeps this activity off the back stack once the host has been started.
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // ApplicationInfo.metaData is null when the manifest declares no meta-data, so it is
        // wrapped before being read.
        a_2<Bundle> metaData =
            new b_2<>(
                new ApplicationInfoLoader(this, PackageManager.GET_META_DATA).value().metaData
            );

        // Bundle.EMPTY goes to zc.a_2 alongside the possibly null bundle, and a missing key stops
        // the activity with a RuntimeException.
        if (! new zc.a_2<>(metaData, Bundle.EMPTY).value().containsKey("com.taltevel.meta.WIZARD_SERVICE_META"))
        {
            throw new RuntimeException(String.format("Missing %s meta field", "com.taltevel.meta.WIZARD_SERVICE_META"));
        }

        launchFragment(
            new InitWizardMicroFragment(metaData.value().getString("com.taltevel.meta.WIZARD_SERVICE_META"),
                getIntent())
        );
    }
}
