/*
 * Screen that starts and stops a tcpdump service by writing system properties. Before a start it
 * writes the rotation size and file count properties. onCreate finds the views, loads the current
 * state and then attaches the listeners. A start or stop sets commandPending and schedules
 * statusUpdater two seconds later. statusUpdater reads the service state, sets the buttons and
 * clears the flag. Tapping the log path opens a dialog that writes the chosen output file to
 * sys.tcpdump.file.
 */
package com.teltario.logtool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class TcpDumpLogToolAct extends Activity {

	private final String TAG = "LogTool_TcpDump";
	/**
	 * Set only by the dialog choice and copied into logDirEdit by showLogDir.
	 */
	private String selectedLogDir = null;
	/**
	 * Both paths are built in initWidgets and become the two dialog items.
	 */
	private String sdLogDir = null;
	private String internalLogDir = null;
	private boolean defaultSizeSelected = false;
	private boolean customSizeSelected = false;
	private Handler handler = new Handler();
	/**
	 * True from the moment a start or stop queues statusUpdater until it runs. While true, further
	 * start or stop clicks do nothing, so only one status check is ever queued.
	 */
	private boolean commandPending = false;
	/**
	 * A state of "running" enables only Stop; any other value enables only Start. It looks up the
	 * same view that statusText holds.
	 */
	private Runnable statusUpdater = new Runnable() {
		public void run() {
			String status = "";
			TextView tvTcpdumpLogStatus = (TextView) findViewById(R.id.tv_tcpdump_log_status);
			status = SystemPropertyHelper.get("init.svc.tcpdump-warp");
			if (status.equals("running")) {
				tvTcpdumpLogStatus.setText("Logging...");
				startButton.setEnabled(false);
				stopButton.setEnabled(true);
			} else {
				tvTcpdumpLogStatus.setText("Stopped.");
				startButton.setEnabled(true);
				stopButton.setEnabled(false);
			}
			// Clearing the flag here is what lets the next start or stop through.
			commandPending = false;
		}
	};
	private EditText logDirEdit;
	private TextView statusText;
	private Button startButton;
	private Button stopButton;
	private CheckBox defaultSizeCheck;
	private CheckBox customSizeCheck;
	private EditText fileSizeEdit;
	private EditText maxFilesEdit;
	private OnClickListener logDirClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Every handler here returns at once during a monkey run.
			if (AsusLogToolActivity.isMonkeyRunning()) {
				return;
			}

			// Android builds the dialog through onCreateDialog on first use and then reuses it, so
			// its two paths are fixed when it is first created.
			showDialog(1);
		}
	};

	private OnClickListener startClickListener = new OnClickListener() {
		public void onClick(View v) {
			Log.d(TAG, "runStartTcpDumpLog");
			if (AsusLogToolActivity.isMonkeyRunning()) {
				return;
			}

			// 1. set TcpDump properties 2. start logging 3.change button status
			statusText.setText("wait...");

			// "wait..." is shown even when the click is ignored because a command is still
			// pending.
			if (commandPending) {
				return;
			} else {
				// The size and count are taken from the fields as typed. They are written before
				// ctl.start so the service sees them when it starts.
				String sFileSize = String.valueOf(fileSizeEdit.getText());
				String sNumOfFiles = String.valueOf(maxFilesEdit.getText());
				SystemPropertyHelper.set("sys.tcpdump.size", sFileSize);
				SystemPropertyHelper.set("sys.tcpdump.num", sNumOfFiles);
				SystemPropertyHelper.set("ctl.start", "tcpdump-warp");
				commandPending = true;
				// The 2000 ms delay gives the service time to change state before it is read.
				handler.postDelayed(statusUpdater, 2000);
			}

		}
	};

	private OnClickListener stopClickListener = new OnClickListener() {

		public void onClick(View v) {
			Log.d(TAG, "runStopTcpDumpLog");
			if (AsusLogToolActivity.isMonkeyRunning()) {
				return;
			}
			// 1. stopping logging. 2. change button status

			Process mountProcess = null;
			statusText.setText("wait...");

			if (commandPending) {
				return;
			} else {
				SystemPropertyHelper.set("ctl.stop", "tcpdump-warp");
				commandPending = true;
				handler.postDelayed(statusUpdater, 2000);
			}

			try {
				// This runs only when the stop was actually issued, since a pending command
				// returns above. waitFor holds this click handler until the am command exits.
				String execmount =
						"am broadcast -a android.intent.action.MEDIA_MOUNTED --ez read-only false -d file:///storage/sdcard1/";
				Log.i(TAG, "Broadcast: " + execmount);

				mountProcess = Runtime.getRuntime().exec(execmount);
				mountProcess.waitFor();

				Log.i(TAG, "Stop to broadcast");

			} catch (Exception e) {

				e.printStackTrace();

			} finally {
				if (mountProcess != null) {
					mountProcess.destroy();
				}

			}

		}
	};

	private OnClickListener defaultSizeClickListener = new OnClickListener() {
		public void onClick(View v) {
			Log.d(TAG, "runDefaultFileSize");
			if (AsusLogToolActivity.isMonkeyRunning()) {
				return;
			}

			// 1. store default properties 2. set default text
			final String defaultSize = "20";
			final String defaultNum = "2";

			SystemPropertyHelper.set("sys.tcpdump.size", defaultSize);
			SystemPropertyHelper.set("sys.tcpdump.num", defaultNum);
			fileSizeEdit.setText(defaultSize);
			maxFilesEdit.setText(defaultNum);
			defaultSizeCheck.setChecked(true);
			customSizeCheck.setChecked(false);
			fileSizeEdit.setEnabled(false);
			maxFilesEdit.setEnabled(false);

		}
	};

	private OnClickListener customSizeClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(TAG, "runCustomizationSetting");
			if (AsusLogToolActivity.isMonkeyRunning()) {
				return;
			}

			// clear the text and enable custom input
			fileSizeEdit.setText("");
			maxFilesEdit.setText("");
			defaultSizeCheck.setChecked(false);
			customSizeCheck.setChecked(true);
			fileSizeEdit.setEnabled(true);
			maxFilesEdit.setEnabled(true);

		}
	};

	public void showLogDir() {
		logDirEdit.setText(selectedLogDir);
	}

	void findViews() {
		Log.d(TAG, "TcpDumpLogToolAct, findViews()");
		logDirEdit = (EditText) findViewById(R.id.et_tcpdump_log_dir);
		statusText = (TextView) findViewById(R.id.tv_tcpdump_log_status);
		startButton = (Button) findViewById(R.id.b_tcpdump_start_log);
		stopButton = (Button) findViewById(R.id.b_tcpdump_stop_log);
		defaultSizeCheck = (CheckBox) findViewById(R.id.cb_log_filesize_default);
		customSizeCheck = (CheckBox) findViewById(R.id.cb_log_filesize_customization);
		fileSizeEdit = (EditText) findViewById(R.id.et_filesize);
		maxFilesEdit = (EditText) findViewById(R.id.et_maxfiles);

	}

	void initWidgets() {

		String sSize = "";
		String sNum = "";
		int nSize = 0;
		int nNum = 0;
		Log.d(TAG, "TcpDumpLogToolAct, initWidgets()");

		// Same button logic as statusUpdater, but it leaves commandPending alone.
		String appStatus = SystemPropertyHelper.get("init.svc.tcpdump-warp");
		if (appStatus.equals("running")) {
			statusText.setText("Logging...");
			startButton.setEnabled(false);
			stopButton.setEnabled(true);
		} else {
			statusText.setText("Stopped.");
			startButton.setEnabled(true);
			stopButton.setEnabled(false);
		}

		// For example, a mount point of /storage/sdcard1 gives
		// /storage/sdcard1/asus_log/capture.pcap.
		sdLogDir = SystemPropertyHelper.get("ro.epad.mount_point.microsd");
		sdLogDir += "/asus_log/capture.pcap";

		internalLogDir = SystemPropertyHelper.get("ro.internal.tcpdump.file");
		if (internalLogDir != null
				&& (internalLogDir.isEmpty() || internalLogDir == "")) {
			// Used when ro.internal.tcpdump.file holds no text.
			internalLogDir = "/data/logs/capture.pcap";
		}

		sSize = SystemPropertyHelper.get("sys.tcpdump.size");
		sNum = SystemPropertyHelper.get("sys.tcpdump.num");
		Log.d(TAG, "sys.tcpdump.size=" + sSize + ",sys.tcpdump.num=" + sNum
				+ ",");

		// A missing value is replaced by the default and written back to the property. A
		// non-numeric stored value makes parseInt throw NumberFormatException.
		if (sSize.isEmpty() || sSize == "") {
			sSize = "20";
			SystemPropertyHelper.set("sys.tcpdump.size", sSize);
			nSize = 20;
		} else {
			nSize = Integer.parseInt(sSize);
		}
		if (sNum.isEmpty() || sNum == "") {
			sNum = "2";
			SystemPropertyHelper.set("sys.tcpdump.num", sNum);
			nNum = 2;
		} else {
			nNum = Integer.parseInt(sNum);
		}
		fileSizeEdit.setText(sSize);
		maxFilesEdit.setText(sNum);

		// Only the pair 20 and 2 counts as default and locks the fields. For example, 20 with 3
		// selects custom mode with editable fields.
		if (nSize == 20 && nNum == 2) {
			defaultSizeSelected = true;
			customSizeSelected = false;
			defaultSizeCheck.setChecked(defaultSizeSelected);
			customSizeCheck.setChecked(customSizeSelected);
			fileSizeEdit.setEnabled(false);
			maxFilesEdit.setEnabled(false);
		} else {
			defaultSizeSelected = false;
			customSizeSelected = true;
			defaultSizeCheck.setChecked(defaultSizeSelected);
			customSizeCheck.setChecked(customSizeSelected);
			fileSizeEdit.setEnabled(true);
			maxFilesEdit.setEnabled(true);

		}

	}

	void setListeners() {
		Log.d(TAG, "TcpDumpLogToolAct, setListensers()");
		logDirEdit.setOnClickListener(logDirClickListener);
		startButton.setOnClickListener(startClickListener);
		stopButton.setOnClickListener(stopClickListener);
		defaultSizeCheck.setOnClickListener(defaultSizeClickListener);
		customSizeCheck.setOnClickListener(customSizeClickListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returning here skips setContentView, so every view field stays null; onStart checks
		// logDirEdit for exactly this case.
		if (AsusLogToolActivity.isMonkeyRunning()) {
			return;
		}
		setContentView(R.layout.tcpdump_log_tool);
		// Views must be found before initWidgets and setListeners use them.
		findViews();
		initWidgets();
		setListeners();

		if (AsusLogToolActivity.isEngBuild()) {
			setTitle(getString(R.string.app_name_end_user_version));
		}
	}

	/**
	 * Only id 1 builds a dialog; any other id returns null. Item 0 selects sdLogDir and item 1
	 * selects internalLogDir. Either choice is written to sys.tcpdump.file and then shown in the
	 * field.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			final CharSequence[] dirList = { sdLogDir, internalLogDir };
			dialog = new AlertDialog.Builder(this)
					.setTitle("LOG Directory")
					.setItems(dirList, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Log.d(TAG, "whichbutton:" + whichButton);
							switch (whichButton) {
							case 0: // sdcard/asus_log
								selectedLogDir = sdLogDir;
								SystemPropertyHelper.set("sys.tcpdump.file",
										selectedLogDir);
								break;
							case 1:
								selectedLogDir = internalLogDir;
								SystemPropertyHelper.set("sys.tcpdump.file",
										selectedLogDir);
								break;

							default:
								Log.e(TAG, "non-defined button");
								break;
							}
							showLogDir();
						}
					}).create();
			break;

		}
		return dialog;
	}

	protected void onPause() {
		super.onPause();
		Log.d(TAG, "TcpDumpLogToolAct, onPause()");
	}

	protected void onStart() {
		super.onStart();
		Log.d(TAG, "TcpDumpLogToolAct, onStart()");
		// Under a monkey run onCreate returned before the views were found.
		if (logDirEdit == null) {
			return;
		}
		// Each time the screen becomes visible, the field is refreshed from the property rather
		// than from selectedLogDir.
		String logDir = SystemPropertyHelper.get("sys.tcpdump.file");
		logDirEdit.setText(logDir);
	}

}
