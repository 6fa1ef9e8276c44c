/*
 * Toggles a WLAN firmware debug system property and reboots the device two seconds after each
 * change. The property key is read from the "property_table" shared preferences. onCreate finds
 * the checkbox, attaches its listener and then calls initState. initState loads the key and checks
 * the box only when the property reads "1".
 */
package com.teltario.logtool;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.Toast;

public class WlanFWlogAct extends Activity {
	private boolean wlanFwEnabled = false;
	private CheckBox wlanFwCheck;
	/**
	 * Taken from the preferences entry named by R.string.property_wlanfwdbg, or an empty string
	 * when that entry is absent.
	 */
	private String propertyKey;

	private void findViews() {
		wlanFwCheck = (CheckBox) findViewById(R.id.cb_config_wlan_fw_log);
	}

	private void setListeners() {
		wlanFwCheck.setOnClickListener(toggleClickListener);
	}

	private void loadPropertyKey(){
		final SharedPreferences pref = getSharedPreferences("property_table",
				Context.MODE_PRIVATE);
		propertyKey = pref.getString(getString(R.string.property_wlanfwdbg), "");
		Log.d("WlanFWlogAct", "Property : persist.asus.wlanfwdbg : " + propertyKey);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AsusLogToolActivity.isMonkeyRunning()) {
			return;
		}
		setContentView(R.layout.wlan_fw_log);
		findViews();
		setListeners();
		// Must follow findViews, because it sets the checkbox state.
		initState();
		if (AsusLogToolActivity.isEngBuild()) {
			setTitle(getString(R.string.app_name_end_user_version));
		}
	}

	private OnClickListener toggleClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (AsusLogToolActivity.isMonkeyRunning()) {
				return;
			}
			// This flips the stored flag rather than reading the checkbox; initState keeps the two
			// in step.
			wlanFwEnabled = !wlanFwEnabled;
			SystemPropertyHelper.set(propertyKey, (wlanFwEnabled) ? "1" : "0");
			Toast.makeText(WlanFWlogAct.this, "Restart....", Toast.LENGTH_LONG).show();

			Handler handler = new Handler();
			// The two-second delay lets the toast show before the reboot. The Handler posts to the
			// thread that handled the click.
			handler.postDelayed(new Runnable() {
				public void run() {
					rebootDevice();
				}
			}, 2000);
		}
	};

	private void initState() {
		loadPropertyKey();
		// get property
		boolean enabled = false;
		String strProp = SystemPropertyHelper.get(this.propertyKey);
		// A null value or anything other than "1" reads as disabled.
		if (strProp != null) {
			enabled = strProp.equals("1");
		}
		wlanFwEnabled = enabled;
		wlanFwCheck.setChecked(enabled);
	}

	private void rebootDevice(){
		// PowerManager.reboot throws SecurityException unless the app holds the REBOOT permission.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		pm.reboot("reboot");
	}
}
