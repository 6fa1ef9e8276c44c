/*
 * Screen with one checkbox that turns two logging properties on or off together. Both property
 * names are read from the property_table preferences, keyed by string resources. The box starts
 * checked only when the first property reads exactly 1, and each click flips a local flag and
 * writes 1 or 0 to both properties. While the monkey test is running the screen sets no layout and
 * ignores clicks.
 */
package com.teltario.logtool;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

public class configlogcatservice extends Activity {
    private CheckBox checkBox;
    private boolean enabled = false;
    private String startLogProperty;
    private String crashlogdProperty;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (AsusLogToolActivity.isMonkeyRunning())
                return;

            // The flag is flipped from its own last value, not from the checkbox or the property,
            // so it relies on updateCheckBox having set it from the property during onCreate.
            enabled = enabled ? false : true;

            SystemPropertyHelper.set(startLogProperty, enabled ? "1" : "0");
            SystemPropertyHelper.set(crashlogdProperty, enabled ? "1" : "0");
        }
    };

    private void bindViews() {
        checkBox = (CheckBox) findViewById(R.id.cb_config_logcat_service);
    }

    private void setListeners() {
        checkBox.setOnClickListener(clickListener);
    }

    private void loadProperties() {
        startLogProperty = getSharedPreferences("property_table", MODE_PRIVATE).getString(getString(R.string.property_startlog), "");
        Log.d("LogTool_Logcat", "Property : persist.asus.startlog : " + startLogProperty);

        crashlogdProperty = getSharedPreferences("property_table", MODE_PRIVATE).getString(getString(R.string.property_asus_crashlogd), "");
        Log.d("LogTool_Logcat", "Property : persist.asus.crashlogd : " + crashlogdProperty);
    }

    private void updateCheckBox() {
        loadProperties();

        String retStr = SystemPropertyHelper.get(startLogProperty);
        // A missing or unreadable property counts as disabled; the second property is never read
        // back.
        enabled = (retStr != null && retStr.equals("1"));
        checkBox.setChecked(enabled);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            if (AsusLogToolActivity.isMonkeyRunning())
                return;

            setContentView(R.layout.config_logcat_service);

            bindViews();
            setListeners();
            updateCheckBox();
        } catch (Exception e) {
            Log.e("ERROR", "ERROR IN CODE: " + e.toString());
            e.printStackTrace();

        }
    }

}
