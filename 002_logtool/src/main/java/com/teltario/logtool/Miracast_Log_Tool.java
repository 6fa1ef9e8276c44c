/*
 * Shows one checkbox that turns a miracast logging system property on or off. The property's name
 * is read from the "property_table" preferences. refresh sets the box and the enabled flag from
 * the property's current value, and each click flips the flag and writes "1" or "0".
 */
package com.teltario.logtool;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

public class Miracast_Log_Tool extends Activity {

	private boolean enabled = false;
	private CheckBox enableCheckBox;
	private String propertyName;

	private void findViews() {
		enableCheckBox = (CheckBox) findViewById(R.id.cb_config_miracast_log_enable);
	}

	private void setListeners() {
		enableCheckBox.setOnClickListener(toggleListener);
	}

	private View.OnClickListener toggleListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (AsusLogToolActivity.isMonkeyRunning()) {
				return;
			}

			enabled = !enabled;
			SystemPropertyHelper.set(propertyName, enabled ? "1" : "0");
		}
	};

	private void loadProperty() {
		propertyName = getSharedPreferences("property_table", Activity.MODE_PRIVATE).getString(
				getString(R.string.property_asus_miracastlog), "");
		Log.d("Miracast_Log_Tool", "Property : persist.asus.miracastlog : " + propertyName);
	}

	private void refresh() {
		loadProperty();
		String value = SystemPropertyHelper.get(propertyName);
		// Only an empty value or "0" counts as off; any other value, such as "2", checks the box.
		enabled = !(value.equals("") || value.equals("0"));
		enableCheckBox.setChecked(enabled);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (AsusLogToolActivity.isMonkeyRunning()) {
			return;
		}

		setContentView(R.layout.miracast_log_tool);

		findViews();
		setListeners();
		// refresh must come after findViews, because it writes to the checkbox, and it loads the
		// property name that the click listener writes to.
		refresh();

		if (AsusLogToolActivity.isEngBuild()) {
			setTitle(getString(R.string.app_name_end_user_version));
		}
	}
}
