/*
 * Keeps two checkboxes in step with two system properties: a download-mode property whose name
 * comes from the "property_table" preferences, and a fixed auto-save property. syncState reads
 * both once at creation into the flags and checkboxes, and each click then flips its flag and
 * writes "1" or "0".
 */
package com.teltario.logtool;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

public class QpstDownloadModeAct extends Activity {
	
	private String downloadModeProp;
	private CheckBox qpstModeCheck, autoSaveCheck;

	private boolean qpstEnabled = false, autoSaveEnabled = false;

	private View.OnClickListener qpstClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Block monkey test
			if (AsusLogToolActivity.isMonkeyRunning())
				return;

			// Flips the cached flag rather than reading the checkbox, which works because
			// syncState sets the flag and the box together.
			qpstEnabled = !qpstEnabled;
			SystemPropertyHelper.set(downloadModeProp, qpstEnabled ? "1" : "0");
		}

	};
	
	private View.OnClickListener autoSaveClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Block monkey test
			if (AsusLogToolActivity.isMonkeyRunning())
				return;

			autoSaveEnabled = !autoSaveEnabled;
			SystemPropertyHelper.set("persist.asus.autosavelogmtp", autoSaveEnabled ? "1" : "0");
		}

	};

	private void findViews() {
		qpstModeCheck = (CheckBox) findViewById(R.id.cb_config_qpst_download_mode);
		autoSaveCheck = (CheckBox) findViewById(R.id.cb_config_autologsave_mode);
	}

	private void setListeners() {
		qpstModeCheck.setOnClickListener(qpstClickListener);
		autoSaveCheck.setOnClickListener(autoSaveClickListener);
	}

	private void loadProperties() {

		SharedPreferences sharedPreferences = getSharedPreferences(
				"property_table", Context.MODE_PRIVATE);
		downloadModeProp = sharedPreferences.getString(
				getString(R.string.property_downloadmode_enable), "");
		Log.d("QpstDownloadModeAct",
				"Property : persist.sys.downloadmode.enable : "
						+ downloadModeProp);
	}

	/**
	 * loadProperties must run first, because downloadModeProp is only the property name loaded
	 * there.
	 */
	private void syncState() {
		loadProperties();
		String build_type = SystemPropertyHelper.get("ro.build.type");
		String qpstVal = SystemPropertyHelper.get(downloadModeProp);
		String autoSaveVal = SystemPropertyHelper.get("persist.asus.autosavelogmtp");

		// An unset download-mode property defaults to on only for "eng" build types.
		if (qpstVal.equals(""))
			qpstEnabled = build_type.equals("eng") ? true : false;
		else
			qpstEnabled = qpstVal.equals("1") ? true : false;
		
		autoSaveEnabled = autoSaveVal.equals("1") ? true : false;

		// These setChecked calls do not reach the click listeners, so syncing the boxes writes no
		// properties.
		qpstModeCheck.setChecked(qpstEnabled);
		autoSaveCheck.setChecked(autoSaveEnabled);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Block monkey test
		if (AsusLogToolActivity.isMonkeyRunning())
			return;

		setContentView(R.layout.qpst_download_mode_debug);

		findViews();
		setListeners();
		syncState();
		if (AsusLogToolActivity.isEngBuild()) {
			setTitle(getString(R.string.app_name_end_user_version));
		}
	}
}
