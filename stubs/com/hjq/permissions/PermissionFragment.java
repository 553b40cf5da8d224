/* Stand-in for the XXPermissions library (outside code no registry serves): an invisible
   fragment that asks the system for the missing permissions, reports the answer and removes
   itself. */
package com.hjq.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public final class PermissionFragment extends Fragment {

    public static final String TAG = "com.hjq.permissions.PermissionFragment";

    private List<String> mAlreadyGranted = new ArrayList<>();
    private OnPermission mCallback;

    public PermissionFragment() {
    }

    static void request(final Activity activity, List<String> alreadyGranted, final List<String> missing,
            OnPermission callback) {
        final PermissionFragment fragment = new PermissionFragment();
        fragment.mAlreadyGranted = new ArrayList<>(alreadyGranted);
        fragment.mCallback = callback;
        // Callers may be on a web page's bridge thread; fragments are added on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getFragmentManager().beginTransaction()
                        .add(fragment, TAG)
                        .commitNowAllowingStateLoss();
                fragment.requestPermissions(missing.toArray(new String[0]), 1);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mCallback == null) {
            return;
        }
        List<String> granted = new ArrayList<>(mAlreadyGranted);
        List<String> denied = new ArrayList<>();
        boolean quick = false;
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                if (!granted.contains(permission)) {
                    granted.add(permission);
                }
            } else if (!denied.contains(permission)) {
                denied.add(permission);
                if (!shouldShowRequestPermissionRationale(permission)) {
                    quick = true;
                }
            }
        }
        OnPermission callback = mCallback;
        mCallback = null;
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
        if (!granted.isEmpty()) {
            callback.hasPermission(granted, denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            callback.noPermission(denied, quick);
        }
    }
}
