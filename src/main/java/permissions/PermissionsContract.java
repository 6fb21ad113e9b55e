/*
 * Activity-result contract that requests a set of runtime permissions and reports each one as
 * granted or not. createIntent puts the permission names into a request intent.
 * getSynchronousResult answers at once when every permission is already held. parseResult maps the
 * returned names to their grant results.
 */
package permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.collection.ArrayMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import compat.PermissionCompat;

public final class PermissionsContract extends ResultContract<String[], Map<String, Boolean>> {

    /**
     * Static so the same request intent can be built without an instance; the extra key matches
     * the one parseResult reads back.
     */
    static Intent createRequestIntent(String[] input) {
        return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
    }

    @Override
    public Intent createIntent(Context context, String[] input) {
        return createRequestIntent(input);
    }

    @Override
    public ContractResult<Map<String, Boolean>> getSynchronousResult(Context context, String[] input) {
        // Null or empty input gives an empty map right away.
        if (input == null || input.length == 0) {
            return new ContractResult(Collections.emptyMap());
        }
        boolean allGranted = true;
        Map<String, Boolean> statuses = new ArrayMap<>();
        // Checks every permission even after a denial, but the filled map is returned only when
        // all are granted.
        for (String requested : input) {
            boolean granted = PermissionCompat.checkPermission(context, requested) == PackageManager.PERMISSION_GRANTED;
            statuses.put(requested, granted);
            if (!granted) {
                allGranted = false;
            }
        }
        if (allGranted) {
            return new ContractResult<>(statuses);
        }
        // Any missing permission gives null; for example {CAMERA, READ_CONTACTS} with CAMERA
        // denied returns null.
        return null;
    }

    @Override
    public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        // A canceled result or a missing intent yields an empty map rather than entries marked
        // false.
        if (resultCode != Activity.RESULT_OK) {
            return Collections.emptyMap();
        }
        if (intent == null) {
            return Collections.emptyMap();
        }

        String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if (grantResults == null || permissions == null) {
            return Collections.emptyMap();
        }

        // Names and results are paired by index; names {CAMERA, READ_CONTACTS} with results
        // {GRANTED, DENIED} yield CAMERA=true, READ_CONTACTS=false.
        Map<String, Boolean> result = new HashMap<>();
        int size = permissions.length;
        for (int i = 0; i < size; i++) {
            result.put(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }

        return result;
    }
}
