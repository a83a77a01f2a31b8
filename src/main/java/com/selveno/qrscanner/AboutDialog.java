/*
 * A dialog whose whole content is one padded text view showing the app's version name inside the
 * version string, or the app name when this app's own package cannot be looked up.
 */
package com.selveno.qrscanner;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's version. Its caller gives the title.
 */
public class AboutDialog extends Dialog {

    public AboutDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView version = new TextView(getContext());
        // This is 16 dp converted to pixels, so at density 2.0 it gives 32 px on every side.
        int padding = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        version.setPadding(padding, padding, padding, padding);
        try {
            // Reads the versionName of this app's own package with flags 0; NameNotFoundException
            // is handled below.
            version.setText(getContext().getString(R.string.version, getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            version.setText(R.string.app_name);
        }
        setContentView(version);
    }
}
