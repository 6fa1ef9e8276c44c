/*
 * Shows the about screen and writes every entry of the "property_table" shared preferences to the
 * debug log, one key:value line between two separator lines. Under a monkey run it returns right
 * after super.onCreate, and any exception during setup is caught and logged.
 */
package com.teltario.logtool;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

public class About extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			if (AsusLogToolActivity.isMonkeyRunning()) {
				return;
			}

			setContentView(R.layout.about);

			SharedPreferences propertyTable = getSharedPreferences("property_table", Activity.MODE_PRIVATE);
			Log.d("SharedPreferences", "==========================================");
			for (Map.Entry<String, ?> entry : propertyTable.getAll().entrySet()) {
				Log.d("SharedPreferences", entry.getKey() + ":" + entry.getValue().toString());
			}
			Log.d("SharedPreferences", "==========================================");

			if (AsusLogToolActivity.isEngBuild()) {
				setTitle(getString(R.string.app_name_end_user_version));
			}
		} catch (Exception e) {
			Log.e("ERROR", "ERROR IN CODE: " + e.toString());
			e.printStackTrace();
		}
	}
}
