/*
 * Appends the app's own package name, version code, and quoted label with version name. The
 * description is built once on first use through a Lazy and reused afterwards.
 */
package sync.account;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import lazy.Lazy;

import product.EventEntity;
import product.Product;

import single.Single;

public final class AppInfoProvider implements EventEntity {
    private final Single<EventEntity> appInfo;

    public AppInfoProvider(Context context) {
        this.appInfo = new Lazy<>(() -> buildAppInfo(context));
    }

    private static EventEntity buildAppInfo(Context context) {
        String packageName = context.getPackageName();
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 128);
            // A label Foo with version name 1.2 gives the text "Foo", 1.2 with Foo in double
            // quotes.
            return new Product(packageName, String.valueOf(packageInfo.versionCode), String.format("\"%s\", %s", packageManager.getApplicationLabel(packageInfo.applicationInfo), packageInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // Failure is rethrown unchecked. Because building is lazy, it surfaces on the first
            // appendTo rather than in the constructor.
            throw new RuntimeException("Own Packagename not found?! o_O");
        }
    }

    @Override
    public void appendTo(StringBuilder sb) {
        this.appInfo.value().appendTo(sb);
    }
}
