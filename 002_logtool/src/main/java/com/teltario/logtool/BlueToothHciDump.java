/*
 * Lets the user start and stop the save-hcidump init service and shows whether Bluetooth snoop
 * logging is active. onCreate reads the two system property names it uses from the
 * "property_table" shared preferences. Button clicks drive the service through ctl.start and
 * ctl.stop and record the state in the status property. onStart asks CommandSender to run a query
 * script, and messageHandler, on reply command 14, reads the properties back to set the status
 * text and which button is enabled. After a click or a handled reply, exactly one of the two
 * buttons is enabled.
 */
package com.teltario.logtool;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class BlueToothHciDump extends Activity {

	private final String logTag = "LogTool_HCIDump";

	private boolean running = false;

	private TextView statusText;

	/**
	 * System property name for the snoop status, read from the preferences under the
	 * property_bluetooth_btsnoop_status resource key; it is empty when that key is missing.
	 */
	private String btsnoopStatusProp;

	private String btsnoopProp;

	private Button startButton;

	private Button stopButton;

	private View.OnClickListener startClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			Log.d(logTag, "runStartHciDumpLog");

			if (AsusLogToolActivity.isMonkeyRunning()) {
				return;
			}

			statusText.setText("Logging...");

			// Set the start property for init
			SystemPropertyHelper.set("ctl.start", "save-hcidump");

			SystemPropertyHelper.set(btsnoopStatusProp, "start");

			Log.d(logTag, "runStartHciDumpLog, send START_HCIDUMP_LOG_CMD");

			startButton.setEnabled(false);
			stopButton.setEnabled(true);

			return;
		}
	};

	private View.OnClickListener stopClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			Log.d(logTag, "runStopHciDumpLog");

			if (AsusLogToolActivity.isMonkeyRunning()) {
				return;
			}

			statusText.setText("Stopped.");

			// Set the stop property for init
			SystemPropertyHelper.set("ctl.stop", "save-hcidump");

			// Stopping also writes "false" to the btsnoop property, because the reply handler
			// shows Logging... while that property reads true, even if the status says stop.
			SystemPropertyHelper.set(btsnoopProp, "false");
			SystemPropertyHelper.set(btsnoopStatusProp, "stop");

			Log.d(logTag, "runStopHciDumpLog, send STOP_HCIDUMP_LOG_CMD");

			startButton.setEnabled(true);
			stopButton.setEnabled(false);

			return;
		}
	};

	private void findViews() {
		Log.d(logTag, "BlueToothHciDump, findViews()");

		statusText = (TextView) findViewById(R.id.tv_hcidump_log_status);

		startButton = (Button) findViewById(R.id.b_hcidump_start_log);
		stopButton = (Button) findViewById(R.id.b_hcidump_stop_log);
	}

	private void setListeners() {
		Log.d(logTag, "BlueToothHciDump, setListensers()");
		startButton.setOnClickListener(startClickListener);
		stopButton.setOnClickListener(stopClickListener);
	}

	/**
	 * The resource strings are only preference keys; the stored values are the property names the
	 * listeners and the handler actually read and write, with "" as the fallback.
	 */
	private void loadProperties() {
		btsnoopStatusProp = getSharedPreferences("property_table", Activity.MODE_PRIVATE).getString(
				getString(R.string.property_bluetooth_btsnoop_status), "");
		Log.d(logTag, "Property : debug.bluetooth.btsnoop_status : " + btsnoopStatusProp);

		btsnoopProp = getSharedPreferences("property_table", Activity.MODE_PRIVATE).getString(
				getString(R.string.property_bluetooth_btsnoop), "");
		Log.d(logTag, "Property : debug.bluetooth.btsnoop : " + btsnoopProp);
	}

	private void reloadProperties() {
		loadProperties();
	}

	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			if (AsusLogToolActivity.isMonkeyRunning()) {
				return;
			}

			setContentView(R.layout.bluetooth_hcidump_log);
			findViews();
			setListeners();
			// The names must be loaded here, before onStart sends the query whose reply reads
			// them.
			reloadProperties();

			if (AsusLogToolActivity.isEngBuild()) {
				setTitle(getString(R.string.app_name_end_user_version));
			}
		} catch (Exception e) {
			Log.e("ERROR", "ERROR IN CODE: " + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(logTag, "BlueToothHciDump, onStart()");
		// Under a monkey run onCreate returned before the views and property names were set, so
		// no reply could be shown.
		if (statusText == null) {
			return;
		}
		// Query the hcidump process state; the result arrives as command 14
		CommandSender.sendCommandWithArg(14,
				getString(R.string.sh_query_HCIDUMP_process), messageHandler);
	}

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the thread that creates
	 * the activity, and replies run there, where touching the views is allowed.
	 */
	private final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d(logTag, "handleMessage() ," + "cmd=" + CommandNames.getCommandName(msg.what) + " ,msg.what=" + msg.what
					+ " ,msg.arg1=" + msg.arg1);
			switch (msg.what) {
				case 14:
					String btsnoopStatus = SystemPropertyHelper.get(btsnoopStatusProp);
					// Verify the return
					if ((msg.arg2 == -1) && (msg.obj != null)) {
						if (SystemPropertyHelper.getBoolean(btsnoopProp, false) || btsnoopStatus.equals("start")
								|| btsnoopStatus.equals("logging")) {
							statusText.setText("Logging...");
							Log.d(logTag, "set text STR_LOGGING");
							startButton.setEnabled(false);
							stopButton.setEnabled(true);
						} else {
							statusText.setText("Stopped.");
							Log.d(logTag, "set text STR_STOPPED");
							startButton.setEnabled(true);
							stopButton.setEnabled(false);
						}
					}
					break;
				default:
					Log.e(logTag, "Unknown command: " + msg.what);
					break;
			}
		}
	};
}
