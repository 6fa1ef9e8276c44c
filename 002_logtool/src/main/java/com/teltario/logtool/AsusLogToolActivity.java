/*
 * Drives a device log-collection screen. On creation it fills a SharedPreferences table that maps
 * generic setting keys to system property names, choosing the set by first API level and build
 * flag. It loads those names into fields, binds the buttons, and switches the logging, upload and
 * modem-ramdump properties on. Buttons either open sub-screens, start a log dump through
 * CommandSender, or reboot the device. Dumps are asynchronous: a listener shows a progress dialog
 * (taking the wake lock for command 18) and sends a command with messageHandler, whose reply
 * handling closes the dialog, releases the lock and shows results or errors. A code-confirmed stop
 * dialog reverses the startup settings.
 */
package com.teltario.logtool;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Instance state is filled in a fixed order by onCreate; the property-name fields stay null until
 * loadProperties runs, so no method that reads them may run before it.
 */
public class AsusLogToolActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Under monkey the method returns before setContentView, leaving a blank screen with no
		// views, fields or wake lock set up.
		if (isMonkeyRunning()) return;

		// The property table must be written before loadProperties reads it, and both must run
		// before checkUtsSetting, which sets properties through the loaded names.
		setDefaultProperties();
		loadProperties();
		// Global content view init
		setContentView(R.layout.main);
		// Stored statically before checkUtsSetting, whose broadcasts go through it; getAppContext
		// hands the same object to other classes.
		appContext = getApplicationContext();
		// Init view and logic
		bindViews();
		// Listeners can only be attached after bindViews has looked up every button;
		// checkUtsSetting below also needs qpstDownloadModeButton to be set.
		bindListeners();
		// Init Power Manager Service
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Create a wake lock
		wakeLock = powerManager.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
				"AsusLogTool");
			
		// The tcpdump folder, named by a string resource, is created only when storage is mounted;
		// otherwise the step is skipped silently.
		if (CommonUtils.isSdcardMounted()) {
			String tcpdumpPath = getString(R.string.tcpdump_folder_in_sdcard);
			CommonUtils.createDirectory(tcpdumpPath);
		}
		// Runs last because it needs the views, appContext and the loaded property names.
		checkUtsSetting();
	}
	
	/**
	 * Turns the logging setup on at every creation. It sets the start-log property, writes 1 to
	 * the kernel unlock flag, fills in the upload flags only if they are unset, and enables modem
	 * ramdump. It then announces itself to two receivers and normalises the RL0NRL1 value.
	 */
	private void checkUtsSetting() {
		Log.d(TAG_MAIN, "run asus checkUTSSetting");
		// Read before anything is written, so the check at the end sees the value from before this
		// run.
		String qxdmLogEnable = SystemPropertyHelper.getWithDefault(qxdmRl0Nrl1Property, "0");
		String cpuABI = SystemPropertyHelper.getWithDefault("ro.product.cpu.abi", "");
		String sku = SystemPropertyHelper.getWithDefault("ro.build.asus.sku", "");
		String mupload = SystemPropertyHelper.getWithDefault(muploadEnableProperty, "");

		// An empty ABI fails the first test; only an exact "x86" hides the button.
		if (!cpuABI.isEmpty() && cpuABI.equals("x86")) {
			// hide QPST download mode on x86
			qpstDownloadModeButton.setVisibility(View.GONE);
		}

		SystemPropertyHelper.set(startLogProperty, "1");
		writeLogUnlock(1);

		Log.d(TAG_MAIN, "mupload : " + mupload);
		// Upload flags are only set when mupload is empty or "0", so a value already chosen, such
		// as "2", survives later launches. For the two matched spellings of the SKU only mupload
		// becomes "2"; any other SKU gets "1" for both mupload and auto-upload.
		if (mupload.isEmpty() || mupload.equals("0")) {
			if (sku.equals("ATT") || sku.equals("att")) {
				// set mupload.enable=2
				SystemPropertyHelper.set(muploadEnableProperty, "2");
			} else {
				SystemPropertyHelper.set(muploadEnableProperty, "1");
				SystemPropertyHelper.set(autoUploadEnableProperty, "1");
			}
		}
		
		// Passing true sets bit 2 of the modem restart property if it is clear; see
		// setRamdumpSetting for the arithmetic.
		setRamdumpSetting(true);

		// The same action goes to two explicitly named receivers in two packages. setClassName
		// makes each intent explicit, so only that component is targeted, and a package that is
		// not installed receives nothing.
		Intent intent = new Intent();
		intent.setAction("com.teltario.loguploader.action.LOGTOOL_INSTALLED");
		intent.setClassName("com.teltario.loguploaderproxy", "com.teltario.loguploaderproxy.LogtoolInstalledReceiver");
		appContext.sendBroadcast(intent);

		intent = new Intent();
		intent.setAction("com.teltario.loguploader.action.LOGTOOL_INSTALLED");
		intent.setClassName("com.teltario.loguploader", "com.teltario.loguploader.LogtoolInstalledReceiver");
		appContext.sendBroadcast(intent);

		// Any value other than "1" or "0", an empty string included, is replaced by "1".
		if(!qxdmLogEnable.equals("1") && !qxdmLogEnable.equals("0")) {
			SystemPropertyHelper.set(qxdmRl0Nrl1Property, "1");
		}

	}
	
	/**
	 * Initialize a list of properties
	 */
	private void setDefaultProperties() {
		// The first API level picks the branch: "27", or the default "0", selects the o_ resource
		// set, while "28" moves on to the rog check. parseInt expects a decimal integer here.
		String firstApiLevel = SystemPropertyHelper.getWithDefault("ro.product.first_api_level", "0");
		// Keys and values are both string resources: each key names a setting and each value is
		// the system property name that setting uses on this build. All three branches write the
		// same keys in the same order, so loadProperties finds every key whichever branch ran.
		SharedPreferences sharedPreferences = getSharedPreferences("property_table", MODE_PRIVATE);
		int api_level = Integer.parseInt(firstApiLevel);
		// Read without a default; the branch condition below tests it for null before comparing.
		String rogPhone = SystemPropertyHelper.get("ro.asus.rog");
		
		if(api_level <= 27) {
			Log.i(TAG_MAIN, "Property for Android O!!");
			// commit() writes synchronously, so the table is complete before loadProperties reads
			// it straight after.
			sharedPreferences
			.edit()
			.putString(
					getString(R.string.property_asus_debug),
					getString(R.string.property_o_asus_debug))
			.putString(
					getString(R.string.property_asus_checksavelogsize),
					getString(R.string.property_o_asus_checksavelogsize))
			.putString(
					getString(R.string.property_bluetooth_btsnoop_status),
					getString(R.string.property_o_bluetooth_btsnoop_status))
			.putString(
					getString(R.string.property_bluetooth_btsnoop),
					getString(R.string.property_o_bluetooth_btsnoop))
			.putString(
					getString(R.string.property_qxdmlog_enable),
					getString(R.string.property_o_qxdmlog_enable))
			.putString(
					getString(R.string.property_qxdmlog_message),
					getString(R.string.property_o_qxdmlog_message))
			.putString(
					getString(R.string.property_qxdmlog_maxfiles),
					getString(R.string.property_o_qxdmlog_maxfiles))
			.putString(
					getString(R.string.property_qxdmlog_RL0NRL1),
					getString(R.string.property_o_qxdmlog_RL0NRL1))
			.putString(
					getString(R.string.property_qxdmlog_filter),
					getString(R.string.property_o_qxdmlog_filter))
			.putString(
					getString(R.string.property_qxdmlog_sd1mmc0),
					getString(R.string.property_o_qxdmlog_sd1mmc0))
			.putString(
					getString(R.string.property_wlanfwdbg),
					getString(R.string.property_o_wlanfwdbg))
			.putString(
					getString(R.string.property_mupload_enable),
					getString(R.string.property_o_mupload_enable))
			.putString(
					getString(R.string.property_autoupload_enable),
					getString(R.string.property_o_autoupload_enable))
			.putString(
					getString(R.string.property_savelogmtp_folder),
					getString(R.string.property_o_savelogmtp_folder))
			.putString(
					getString(R.string.property_asus_audio_logging),
					getString(R.string.property_o_asus_audio_logging))
			.putString(
					getString(R.string.property_downloadmode_enable),
					getString(R.string.property_o_downloadmode_enable))
			.putString(
					getString(R.string.property_modem_restart),
					getString(R.string.property_o_modem_restart))
			.putString(
					getString(R.string.property_startlog),
					getString(R.string.property_o_startlog))
			.putString(
					getString(R.string.property_saveramdump),
					getString(R.string.property_o_saveramdump))
			.putString(
					getString(R.string.property_savelogmtp),
					getString(R.string.property_o_savelogmtp))
			.putString(
					getString(R.string.property_savelog),
					getString(R.string.property_o_savelog))
			.putString(
					getString(R.string.property_asus_crashlogd),
					getString(R.string.property_o_asus_crashlogd))
			.putString(
					getString(R.string.property_asus_miracastlog),
					getString(R.string.property_o_asus_miracastlog))
			.commit();
		} else if (rogPhone != null && rogPhone.equals("1")) {
			// Used only when the first API level is above 27 and the rog property is exactly "1".
			Log.i(TAG_MAIN, "Property for Android P(Rogphone)!!");
			sharedPreferences
			.edit()
			.putString(
					getString(R.string.property_asus_debug),
					getString(R.string.rog_property_p_asus_debug))
			.putString(
					getString(R.string.property_asus_checksavelogsize),
					getString(R.string.rog_property_p_asus_checksavelogsize))
			.putString(
					getString(R.string.property_bluetooth_btsnoop_status),
					getString(R.string.rog_property_p_bluetooth_btsnoop_status))
			.putString(
					getString(R.string.property_bluetooth_btsnoop),
					getString(R.string.rog_property_p_bluetooth_btsnoop))
			.putString(
					getString(R.string.property_qxdmlog_enable),
					getString(R.string.rog_property_p_qxdmlog_enable))
			.putString(
					getString(R.string.property_qxdmlog_message),
					getString(R.string.rog_property_p_qxdmlog_message))
			.putString(
					getString(R.string.property_qxdmlog_maxfiles),
					getString(R.string.rog_property_p_qxdmlog_maxfiles))
			.putString(
					getString(R.string.property_qxdmlog_RL0NRL1),
					getString(R.string.rog_property_p_qxdmlog_RL0NRL1))
			.putString(
					getString(R.string.property_qxdmlog_filter),
					getString(R.string.rog_property_p_qxdmlog_filter))
			.putString(
					getString(R.string.property_qxdmlog_sd1mmc0),
					getString(R.string.rog_property_p_qxdmlog_sd1mmc0))
			.putString(
					getString(R.string.property_wlanfwdbg),
					getString(R.string.rog_property_p_wlanfwdbg))
			.putString(
					getString(R.string.property_mupload_enable),
					getString(R.string.rog_property_p_mupload_enable))
			.putString(
					getString(R.string.property_autoupload_enable),
					getString(R.string.rog_property_p_autoupload_enable))
			.putString(
					getString(R.string.property_savelogmtp_folder),
					getString(R.string.rog_property_p_savelogmtp_folder))
			.putString(
					getString(R.string.property_asus_audio_logging),
					getString(R.string.rog_property_p_asus_audio_logging))
			.putString(
					getString(R.string.property_downloadmode_enable),
					getString(R.string.rog_property_p_downloadmode_enable))
			.putString(
					getString(R.string.property_modem_restart),
					getString(R.string.rog_property_p_modem_restart))
			.putString(
					getString(R.string.property_startlog),
					getString(R.string.rog_property_p_startlog))
			.putString(
					getString(R.string.property_saveramdump),
					getString(R.string.rog_property_p_saveramdump))
			.putString(
					getString(R.string.property_savelogmtp),
					getString(R.string.rog_property_p_savelogmtp))
			.putString(
					getString(R.string.property_savelog),
					getString(R.string.rog_property_p_savelog))
			.putString(
					getString(R.string.property_asus_crashlogd),
					getString(R.string.rog_property_p_asus_crashlogd))
			.putString(
					getString(R.string.property_asus_miracastlog),
					getString(R.string.rog_property_p_asus_miracastlog))
			.commit();
		} else {
			// Any other build above API level 27 takes the p_ resource set.
			Log.i(TAG_MAIN, "Property for Android P(Zenphone)!!");
			sharedPreferences
			.edit()
			.putString(
					getString(R.string.property_asus_debug),
					getString(R.string.property_p_asus_debug))
			.putString(
					getString(R.string.property_asus_checksavelogsize),
					getString(R.string.property_p_asus_checksavelogsize))
			.putString(
					getString(R.string.property_bluetooth_btsnoop_status),
					getString(R.string.property_p_bluetooth_btsnoop_status))
			.putString(
					getString(R.string.property_bluetooth_btsnoop),
					getString(R.string.property_p_bluetooth_btsnoop))
			.putString(
					getString(R.string.property_qxdmlog_enable),
					getString(R.string.property_p_qxdmlog_enable))
			.putString(
					getString(R.string.property_qxdmlog_message),
					getString(R.string.property_p_qxdmlog_message))
			.putString(
					getString(R.string.property_qxdmlog_maxfiles),
					getString(R.string.property_p_qxdmlog_maxfiles))
			.putString(
					getString(R.string.property_qxdmlog_RL0NRL1),
					getString(R.string.property_p_qxdmlog_RL0NRL1))
			.putString(
					getString(R.string.property_qxdmlog_filter),
					getString(R.string.property_p_qxdmlog_filter))
			.putString(
					getString(R.string.property_qxdmlog_sd1mmc0),
					getString(R.string.property_p_qxdmlog_sd1mmc0))
			.putString(
					getString(R.string.property_wlanfwdbg),
					getString(R.string.property_p_wlanfwdbg))
			.putString(
					getString(R.string.property_mupload_enable),
					getString(R.string.property_p_mupload_enable))
			.putString(
					getString(R.string.property_autoupload_enable),
					getString(R.string.property_p_autoupload_enable))
			.putString(
					getString(R.string.property_savelogmtp_folder),
					getString(R.string.property_p_savelogmtp_folder))
			.putString(
					getString(R.string.property_asus_audio_logging),
					getString(R.string.property_p_asus_audio_logging))
			.putString(
					getString(R.string.property_downloadmode_enable),
					getString(R.string.property_p_downloadmode_enable))
			.putString(
					getString(R.string.property_modem_restart),
					getString(R.string.property_p_modem_restart))
			.putString(
					getString(R.string.property_startlog),
					getString(R.string.property_p_startlog))
			.putString(
					getString(R.string.property_saveramdump),
					getString(R.string.property_p_saveramdump))
			.putString(
					getString(R.string.property_savelogmtp),
					getString(R.string.property_p_savelogmtp))
			.putString(
					getString(R.string.property_savelog),
					getString(R.string.property_p_savelog))
			.putString(
					getString(R.string.property_asus_crashlogd),
					getString(R.string.property_p_asus_crashlogd))
			.putString(
					getString(R.string.property_asus_miracastlog),
					getString(R.string.property_p_asus_miracastlog))
			.commit();
		}
	}
	
	/**
	 * Load property names from the property table
	 */
	private void loadProperties() {
		// Each field receives a property name, not a property value. A key missing from the table
		// yields "", and later SystemPropertyHelper calls then receive that empty name. Only
		// eleven of the table's keys are loaded into fields.
		asusDebugProperty = getSharedPreferences("property_table",MODE_PRIVATE).getString(getString(R.string.property_asus_debug), "");
		Log.d(TAG_MAIN, "Property : persist.asus.debug : " + asusDebugProperty);

		qxdmEnableProperty = getSharedPreferences("property_table",MODE_PRIVATE).getString(getString(R.string.property_qxdmlog_enable), "");
		Log.d(TAG_MAIN, "Property : persist.asus.qxdmlog.enable : " + qxdmEnableProperty);
		
		saveLogMtpFolderProperty = getSharedPreferences("property_table", MODE_PRIVATE).getString(getString(R.string.property_savelogmtp_folder), "");
		Log.d(TAG_MAIN, "Property : asus.savelogmtp.folder : " + saveLogMtpFolderProperty);
		
		startLogProperty = getSharedPreferences("property_table", MODE_PRIVATE).getString(getString(R.string.property_startlog), "");
		Log.d(TAG_MAIN, "Property : persist.asus.startlog : " + startLogProperty);
		
		checkSaveLogSizeProperty = getSharedPreferences("property_table", MODE_PRIVATE).getString(getString(R.string.property_asus_checksavelogsize), "");
		Log.d(TAG_MAIN, "Property : persist.asus.checksavelogsize : " + checkSaveLogSizeProperty);

		qxdmRl0Nrl1Property = getSharedPreferences("property_table",MODE_PRIVATE).getString(getString(R.string.property_qxdmlog_RL0NRL1), "");
		Log.d(TAG_MAIN, "Property : persist.asus.qxdmlog.RL0NRL1 : " + qxdmRl0Nrl1Property);

		muploadEnableProperty = getSharedPreferences("property_table",MODE_PRIVATE).getString(getString(R.string.property_mupload_enable), "");
		Log.d(TAG_MAIN, "Property : persist.asus.mupload.enable : " + muploadEnableProperty);

		autoUploadEnableProperty = getSharedPreferences("property_table",MODE_PRIVATE).getString(getString(R.string.property_autoupload_enable), "");
		Log.d(TAG_MAIN, "Property : persist.asus.autoupload.enable : " + autoUploadEnableProperty);

		qxdmMessageProperty = getSharedPreferences("property_table",MODE_PRIVATE).getString(getString(R.string.property_qxdmlog_message), "");
		Log.d(TAG_MAIN, "Property : persist.asus.qxdmlog.message : " + qxdmMessageProperty);

		downloadModeEnableProperty = getSharedPreferences("property_table",MODE_PRIVATE).getString(getString(R.string.property_downloadmode_enable), "");
		Log.d(TAG_MAIN, "Property : persist.sys.downloadmode.enable : " + downloadModeEnableProperty);

		modemRestartProperty = getSharedPreferences("property_table",MODE_PRIVATE).getString(getString(R.string.property_modem_restart), "");
		Log.d(TAG_MAIN, "Property : persist.sys.modem.restart : " + modemRestartProperty);
	}

	/**
	 * Undoes the startup switches for the stop flow. Start-log, the kernel unlock flag, both
	 * upload flags, the modem-log enable and message properties and download mode all go to "0".
	 * The ramdump bit is left alone; the caller clears it separately with
	 * setRamdumpSetting(false).
	 */
	private void resetUtsSettings() {
		SystemPropertyHelper.set(startLogProperty, "0");
		// clear the kernel log unlock flag
		writeLogUnlock(0);

		SystemPropertyHelper.set(muploadEnableProperty, "0");
		SystemPropertyHelper.set(autoUploadEnableProperty, "0");
		SystemPropertyHelper.set(qxdmEnableProperty, "0");
		SystemPropertyHelper.set(qxdmMessageProperty, "0");
		SystemPropertyHelper.set(downloadModeEnableProperty, "0");
	}
	
	// Writes the given value to the kernel log unlock flag
	private void writeLogUnlock(int input)
	{
		try
		{
			// Writes the decimal digits of input, for example "1" or "0", into the proc entry. An
			// IOException, such as when the entry cannot be opened, is printed and swallowed, so
			// callers carry on as if the write had succeeded.
			File logUnlockFd = new File("/proc/logunlock");
			OutputStreamWriter logw = new OutputStreamWriter(new FileOutputStream(logUnlockFd), "utf-8");
			BufferedWriter bw = new BufferedWriter(logw);
			bw.write(String.valueOf(input));
			// close() flushes the buffered digit; without it nothing would reach the file.
			bw.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * PowerManager.reboot needs the platform REBOOT permission and does not return on success;
	 * cause is passed as the reboot reason.
	 */
	private void rebootDevice(String cause) {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		pm.reboot(cause);
	}
	
	/**
	 * Guards the stop flow with a typed code: the OK button stays disabled until the field holds
	 * exactly the random number appended to message.
	 */
	private void showUninstallConfirmDialog(Context context, String title,
			String message) {
		// new Dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// new code EditText
		final EditText editText = new EditText(this);
		//new code random number
		int num = (int) (Math.random() * 9000 + 1000);
		
		// num comes from Math.random() in [0,1). Times 9000 gives [0,9000), plus 1000 gives
		// [1000,10000), and the int cast truncates to 1000..9999. It therefore always has four
		// digits, which is exactly what the length filter allows.
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// setMargins takes pixels, so the field is inset by a fixed 230 pixels on each side
		// whatever the screen density.
		params.setMargins(230, 0, 230, 0);
		linearLayout.addView(editText, params);
		builder.setView(linearLayout);

		builder.setTitle(title);
		// The code is appended to the caller's text; the stop button's message ends in "Type ",
		// giving for example "...Type 4821".
		builder.setMessage(message + num);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.d(TAG_MAIN, "runStopUTS");
						// new code to close UTS
						dialog.dismiss();
						// turn switches off
						resetUtsSettings();
						// The flag is set before the two broadcasts below, which reuse the action
						// sent at startup to the same two receivers.
						SystemPropertyHelper.set("sys.logtool.asus.uninstall", "1");
						Intent intent = new Intent();
						intent.setAction("com.teltario.loguploader.action.LOGTOOL_INSTALLED");
						intent.setClassName("com.teltario.loguploaderproxy", "com.teltario.loguploaderproxy.LogtoolInstalledReceiver");
						appContext.sendBroadcast(intent);

						Intent intent2 = new Intent();
						intent2.setAction("com.teltario.loguploader.action.LOGTOOL_INSTALLED");
						intent2.setClassName("com.teltario.loguploader", "com.teltario.loguploader.LogtoolInstalledReceiver");
						appContext.sendBroadcast(intent2);
						// Cancels this app's notification with id 1.
						NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
						notificationManager.cancel(1);
						
						// warning pop up after clicking OK
						showWarningDialog(
								AsusLogToolActivity.this,
								"WARNING!!",
								"UTS has stopped. If Logtool isn't uninstalled automatically, please remove it manually.",
								2);
					
						// Runs after the warning dialog is already showing. false clears bit 2 of
						// the modem restart property if it is set; the warning's OK then finishes
						// the activity.
						setRamdumpSetting(false);
						
					}
				});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();// click cancel to close dialog box
					}
				});
		// Not cancelable, so back or an outside tap cannot dismiss it; only the two buttons close
		// it.
		builder.setCancelable(false);

		// Building the dialog keeps a reference that the text watcher uses to reach the positive
		// button.
		final AlertDialog dialog = builder.create();

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Compares the whole text on every change. With num 4821, typing "482" keeps OK
				// disabled and "4821" enables it; deleting a digit disables it again.
				if (editText.getText().toString().equals(Integer.toString(num))) {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
							true);
				} else {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
							false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		dialog.show();
		// The button exists only once the dialog is shown, so it is disabled after show(); OK then
		// starts disabled until the code matches.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}
	
	/**
	 * Gates onCreate and every button listener, and logs the result on each call.
	 */
	static boolean isMonkeyRunning() {
		if (ActivityManager.isUserAMonkey()) {
			Log.i(TAG_MAIN, "Monkey is running!!");
			return true;
		} else {
			Log.i(TAG_MAIN, "Monkey is not running!!");
			return false;
		}
	}
	
	/**
	 * Non-cancelable one-button dialog. Only actionCode 2 does anything on OK, finishing the
	 * activity; any other code just closes the dialog.
	 */
	private void showWarningDialog(Context context, String title,
			String message, final int actionCode) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (actionCode) {
								case 2: // uninstall warning
									Log.d(TAG_MAIN,
											"show dialog DIALOG_UNINSTALL_WARNING");
									finish();
									break;
								}
							}
						}).show();
	}

	/**
	 * Receives CommandSender replies on the looper of the thread that constructed the activity.
	 * msg.what is the command number, arg2 the outcome and obj usually a result string. The
	 * literal 0xFFFFFFFF is the int -1, so each arg2 == 0xFFFFFFFF test matches -1.
	 */
	private final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG_MAIN, "handleMessage() "
					+ ",cmd=" + CommandNames.getCommandName(msg.what)
					+ " ,msg.what=" + msg.what
					+ " ,msg.arg1=" + msg.arg1);

			String retLine = null;
			switch (msg.what) {
			case 1: //doSaveLog
				DialogWidgets.dismissProgressDialog();
				// Only an arg2 of -1 with a non-null result shows the dump directory; any other
				// outcome just closes the progress dialog.
				if (msg.arg2 == 0xFFFFFFFF) {
					if (msg.obj != null) {
						retLine = (String) msg.obj;
						String title = getString(R.string.dialog_log_dir_name_title);
						DialogWidgets.showMsgByDialog(AsusLogToolActivity.this,
								title, retLine);
					}
				}
				break;
			case 18:	//doSaveLogMtp
				File fileInfo = new File(externalStoragePath);
				Log.d(TAG_MAIN, "Re-scan " + externalStoragePath + " for MTP");
				Intent it = new Intent(Intent.ACTION_MEDIA_MOUNTED,
						Uri.parse("file://" + fileInfo));
				appContext.sendBroadcastAsUser(it, Process.myUserHandle());
				DialogWidgets.dismissProgressDialog();
				// The wake lock taken before command 18 is released on every reply.
				wakeLock.release();
				if (msg.arg2 == 0xFFFFFFFF){
					if(msg.obj != null) {
						// The dialog gets its folder from the property named by
						// saveLogMtpFolderProperty, not from msg.obj, which is only checked for
						// null.
						String LogPath = SystemPropertyHelper.get(saveLogMtpFolderProperty);
						showBugNoteDialog(AsusLogToolActivity.this, LogPath);
					}
				}
				break;
			case 19: // showScalarVersion
				if(msg.arg2 == 0xFFFFFFFF){
					if (msg.obj != null) {
						retLine = (String) msg.obj;
						Log.d(TAG_MAIN, "Get_SCALAR_VERSION_CMD, retLine: " 
						+ retLine);
						String err_msg_title = "Scalar Version";
						DialogWidgets.showMsgByDialog(AsusLogToolActivity.this, err_msg_title, retLine);
					}
				}
				break;
			case 21: // showCameraFWVersion
				if(msg.arg2 == 0xFFFFFFFF){
					if (msg.obj != null) {
						retLine = (String) msg.obj;
						Log.d(TAG_MAIN, "GET_USB_CAMERA_VERSION_CMD, retLine: " 
						+ retLine);
						// Routed through showActionDialog with code 21, so pressing OK there
						// starts the UsbCam service via ctl.start.
						showActionDialog(AsusLogToolActivity.this, "USB Camera FW Version", retLine, 21);
					}
				}
				break;
			case 25: // showTouchFwVersion
				if(msg.arg2 == 0xFFFFFFFF){
					if (msg.obj != null) {
						retLine = (String) msg.obj;
						Log.d(TAG_MAIN, "GET_TOUCH_FW_VERSION_CMD, retLine: " 
						+ retLine);
						String err_msg_title = "Touch FW Version";
						DialogWidgets.showMsgByDialog(AsusLogToolActivity.this, err_msg_title, retLine);
					}
				}
				break;
			case 27: // showECompassI2CStatus
				if(msg.arg2 == 0xFFFFFFFF){
					if (msg.obj != null) {
						retLine = (String) msg.obj;
						Log.d(TAG_MAIN, "GET_ECOMPASS_I2C_STATUS_CMD, retLine: " 
						+ retLine);	
						String err_msg_title = "ECOMPASS I2C Status";
						DialogWidgets.showMsgByDialog(AsusLogToolActivity.this, err_msg_title, retLine);
					}
				}
				break;
			case 31:	//setUtsConfiguration
				DialogWidgets.dismissProgressDialog();
				// arg2 -2 reports a start-up failure with the reply text; -1 below is the error
				// path with a mapped message.
				if (msg.arg2 == -2) {
					if (msg.obj != null) {
						retLine = (String) msg.obj;
						Log.d(TAG_MAIN, "CONFIG_UTS_SETTING_CMD, retLine: " 
						+ retLine);
						String err_msg_title = "Fail to initial Modem log";
						DialogWidgets.showMsgByDialog(AsusLogToolActivity.this,
								err_msg_title, retLine);
					}
				}			
				if (msg.arg2 == 0xFFFFFFFF){
					if(msg.obj != null) {
						retLine = (String) msg.obj;
						Log.d(TAG_MAIN, "CONFIG_UTS_SETTING_CMD, retLine: " 
						+ retLine);	
					
						String err_msg_title = "Modem log error";
						// An arg1 of -2 skips the mapping and shows obj under "Modem log error".
						// Otherwise the message property supplies a code: 1 keeps obj as the text
						// under the title "UTS", while 0 and 2 to 6 replace it with a fixed error.
						// Any other code becomes "err : Unknow..."; for example, code 3 shows "err
						// : Read Diag.cfg failure".
						if (msg.arg1 != -2) {
							// handle failed result.
							int resultCode = SystemPropertyHelper.getInt(qxdmMessageProperty, 0);
							switch (resultCode) {
							case 0:
								retLine = "err : service no response";
								break;									
							case 1:
								err_msg_title = "UTS";
								break;
							case 2:
								retLine = "err : Create path failure";
								break;	
							case 3:
								retLine = "err : Read Diag.cfg failure";
								break;	
							case 4:
								retLine = "err : Read property value failure";
								break;	
							case 5:
								retLine = "err : Read Listen_SDCard_thread failure";
								break;	
							case 6:
								retLine = "err : Read WatchDirectory failure";
								break;	
							default:
								retLine = "err : Unknow...";
								break;	
							}
								
							// Every code except 1 also writes "0" to the modem-log enable
							// property.
							if ( resultCode !=  1 ) {
								SystemPropertyHelper.set(qxdmEnableProperty, "0");
							}
						} 

						DialogWidgets.showMsgByDialog(AsusLogToolActivity.this,
								err_msg_title, retLine);
						
					}
				}
				wakeLock.release();
				break;
			case 30: // alpha user start test
				DialogWidgets.dismissProgressDialog();
				if (msg.arg2 == 0xFFFFFFFF) {
					// The dialog text is fixed; obj is only checked for null.
					if (msg.obj != null) {
						Log.d(TAG_MAIN, "Show Dialog ALPHA_USER_START_TEST_CMD");
						DialogWidgets.showMsgByDialog(
								AsusLogToolActivity.this,
								"Alpha users" , "Successfully clear the record!\nReady to start.");
					}
				}
				break;
			default:
				// Unknown commands are logged but still reach the shared -10 check below.
				Log.e(TAG_MAIN, "Unknown command: " + msg.what);
				break;
			}
			// Common error handling for all commands
			if (msg.arg2 == -10) {
				// arg2 -10 is handled for any command after its own case: it closes the progress
				// dialog and shows obj as the error text.
				DialogWidgets.dismissProgressDialog();
				String title = getString(R.string.dialog_err_msg_title);
				DialogWidgets.showMsgByDialog(AsusLogToolActivity.this, title, (String) msg.obj);
			}
		}
	};

	/**
	 * Collects a free-text note after an MTP dump. OK writes it as Note.txt into the folder named
	 * by the save-log-MTP folder property, triggers a media rescan and shows the path. Both
	 * buttons schedule a reboot 5 seconds later when shouldDisableSepolicyAndReboot holds.
	 */
	public void showBugNoteDialog(Context context, String originalText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final EditText editText = new EditText(context);
		builder.setTitle("Bug Notes");
		builder.setView(editText);
		builder.setCancelable(false);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Editable edit = editText.getText();
				// Read again at click time, so the note follows the property's current value.
				String LogPath = SystemPropertyHelper.get(saveLogMtpFolderProperty);
				try {
					new ExecutableFileWriter("Note.txt", LogPath).write(edit.toString());
				} catch (IOException e) {
					// A failed write is only reported by toast; the rescan, the path dialog and
					// the reboot check still run.
					e.printStackTrace();
					Toast.makeText(AsusLogToolActivity.this, "Note not saved: " + e.getMessage(), Toast.LENGTH_LONG).show();
				}
				File fileInfo = new File(externalStoragePath);
				Log.d(TAG_MAIN, "Re-scan " + externalStoragePath + " for MTP");
				Intent it = new Intent(Intent.ACTION_MEDIA_MOUNTED,
						Uri.parse("file://" + fileInfo));
				appContext.sendBroadcastAsUser(it, Process.myUserHandle());
				DialogWidgets.showMsgByDialog(context,
						"Info:Log Path",LogPath);
				if(shouldDisableSepolicyAndReboot()){
					Toast.makeText(AsusLogToolActivity.this, "reboot...", Toast.LENGTH_LONG).show();
					// The Handler binds to the main looper because the click runs on the UI
					// thread; the reboot fires 5000 ms later even if the activity has been
					// finished by then.
					Handler handler = new Handler();  
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							rebootDevice("reboot");
						}
					}, 5000);
				}
			}
		});

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel skips the note but still reboots when the same condition holds.
						if(shouldDisableSepolicyAndReboot()){
							Toast.makeText(AsusLogToolActivity.this, "reboot...", Toast.LENGTH_LONG).show();
							Handler handler = new Handler();  
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									rebootDevice("reboot");
								}
							}, 5000);
						}
					}
				});
		builder.show();
	}
	
	/**
	 * OK acts by actionCode: 21 starts the UsbCam service through ctl.start, 2 finishes the
	 * activity, and 26 reboots through the static powerManager. Other codes do nothing, and Cancel
	 * only closes the dialog.
	 */
	public void showActionDialog(Context context, String title,
			String message, final int actionCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message); 
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (actionCode) {
				case 21: // camera FW version
					// restart camera
					SystemPropertyHelper.set("ctl.start", "UsbCam");
					break;
				case 2: // uninstall warning
					finish();
					break;
				case 26: // restart UTS
					powerManager.reboot("reboot");
					break;
				}
			}
		});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}

	/**
	 * Bound to the clear-all-config button. It opens the code-confirmed stop dialog, and its
	 * message ends in "Type " so that the random code reads after it.
	 */
	private OnClickListener uninstallListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isMonkeyRunning())
				return;
			Log.d(TAG_MAIN, "run asus savelogmtp, there is no size restriction");
			showUninstallConfirmDialog(
					AsusLogToolActivity.this,
					"STOP UTS?",
					"Clear all configurations before uninstalling LogTool? If you are a beta user, please Cancel it.\n\nType ");
		}
	};

	/**
	 * This and the other launcher listeners each open one sub-screen by explicit intent after the
	 * monkey check; they share no state with this activity.
	 */
	private OnClickListener qxdmLogToolListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG_MAIN, "runQXDMLogTool");
			if (isMonkeyRunning())
				return;
			Intent it = new Intent();
			it.setClass(AsusLogToolActivity.this, QXDMLogTool.class);
			startActivity(it);
		}
	};

	private OnClickListener btHciDumpListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG_MAIN, "runQXDMLogTool");
            if (isMonkeyRunning())
                return;
            Intent it = new Intent();
            it.setClass(AsusLogToolActivity.this, BlueToothHciDump.class);
            startActivity(it);
        }
    };

	private OnClickListener tcpDumpLogToolListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG_MAIN, "runTcpDumpLogTool");
			if (isMonkeyRunning())
				return;
			Intent it = new Intent();
			it.setClass(AsusLogToolActivity.this, TcpDumpLogToolAct.class);
			startActivity(it);
		}
	};

	private OnClickListener qpstDownloadModeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG_MAIN, "runQpstDownloadMode");
			if (isMonkeyRunning())
				return;
			Intent it = new Intent();
			it.setClass(AsusLogToolActivity.this, QpstDownloadModeAct.class);
			startActivity(it);
		}
	};
	
	private OnClickListener wlanFwLogListener = new OnClickListener () {
		@Override
		public void onClick(View v) {
			Log.d(TAG_MAIN, "runWlanFWlog");
			if (isMonkeyRunning())
				return;
			Intent it = new Intent();
			it.setClass(AsusLogToolActivity.this, WlanFWlogAct.class);
			startActivity(it);
		}	
	};
	
	private OnClickListener miracastLogToolListener = new OnClickListener () {
		@Override
		public void onClick(View v){
			Log.d(TAG_MAIN, "runMiracastLogEnable");
			if(isMonkeyRunning())
				return;
			Intent it = new Intent();
			it.setClass(AsusLogToolActivity.this, Miracast_Log_Tool.class);
			startActivity(it);
		}
	};

	private OnClickListener finishListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Closes only this activity; the properties set at startup stay in place.
			if (isMonkeyRunning())
				return;
			finish();
		}
	};

	/**
	 * Reports false unconditionally.
	 */
	static boolean isEngBuild() {
		return false;
	}

	// Whether to reset the relevant property that may cause sepolicy to be abnormal.
	private boolean shouldDisableSepolicyAndReboot() {
		// True when the vendor wlan firmware debug property or the modem-log enable property is
		// "1", or when bit 2 of the vendor modem restart property is set. For example, "6" gives 6
		// & 2 = 2 and true, while "5" gives 0. These names are fixed literals, not names read from
		// the property table.
		boolean disable_sepolicy_and_reboot = false;
		String wlanFwdbg = SystemPropertyHelper.get("persist.vendor.asus.wlanfwdbg");
		String qxdmEnable = SystemPropertyHelper.get("persist.vendor.asus.qxdmlog.enable");
		String modem_restart = SystemPropertyHelper.get("persist.vendor.modem.restart");		
		
		int modem_cfg = 0;

		if (!modem_restart.isEmpty()) {
			// parseInt expects a decimal integer; an empty value leaves the bit at 0.
			modem_cfg = Integer.parseInt(modem_restart) & 0x2;
		}
		
		Log.e(TAG_MAIN, "persist.vendor.asus.wlanfwdbg : " + wlanFwdbg);
		Log.e(TAG_MAIN, "persist.vendor.asus.qxdmlog.enable : " + qxdmEnable);					
		Log.e(TAG_MAIN, "persist.vendor.modem.restart : " + modem_restart);
		Log.e(TAG_MAIN, "modem bit : " + Integer.toString(modem_cfg));
		
		if ((wlanFwdbg != null && wlanFwdbg.equals("1"))
				|| (qxdmEnable != null && qxdmEnable.equals("1"))
				|| modem_cfg == 2) {
			disable_sepolicy_and_reboot = true;
			Log.e(TAG_MAIN, "disable_sepolicy_and_reboot = true");
		}	
		
		return disable_sepolicy_and_reboot;
	}

	/**
	 * Starts command 1 when storage is mounted and free space allows; the reply lands in
	 * messageHandler case 1, which closes the progress dialog.
	 */
	private View.OnClickListener saveLogListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (isMonkeyRunning())
				return;
			if (!CommonUtils.isSdcardMounted() ) {
				String msg = "Please insert SD card.";
				DialogWidgets.showMsgByDialog(AsusLogToolActivity.this,
						"Error", msg);
			} else {
				// doSaveLog
				// check if sdcard enough free space
				if (CommonUtils.getInternalStorageFreeSize() < 1000) {
					// Reached when getInternalStorageFreeSize() is under 1000, the same figure
					// that the MTP listener reports with an MB suffix.
					String msg = "Please free space in sd card more than 1GB.";
					DialogWidgets.showMsgByDialog(AsusLogToolActivity.this,
							"Error", msg);
					return;
				}
				// No wake lock is taken for command 1, unlike command 18.
				DialogWidgets.showProgressDialog(AsusLogToolActivity.this);
				Log.d(TAG_MAIN, "run asus savelog");
				CommandSender.sendCommand(1, messageHandler);
			}
		}
	};

	/**
	 * Runs command 18 after a space check and, when a later reboot will be needed, after a confirm
	 * dialog. The wake lock is acquired right before each send, and messageHandler case 18
	 * releases it.
	 */
	private View.OnClickListener saveLogMtpListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isMonkeyRunning())
				return;
			if (CommonUtils.isSdcardMounted()) {
				// doSaveLogMtp
				// check if sdcard enough free space
				final String checkSaveLogSizeResult = SystemPropertyHelper.get(checkSaveLogSizeProperty);
				if (checkSaveLogSizeResult.isEmpty() || checkSaveLogSizeResult == "") {
					Log.d(TAG_MAIN, "run asus savelogmtp, there is no size restriction");
					// The early return after show() stops the second confirm block below from
					// opening another dialog. Without the reboot condition, the flow falls through
					// to the common check, which then sends directly.
					if(shouldDisableSepolicyAndReboot()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								AsusLogToolActivity.this);
						ForegroundColorSpan redSpan = new ForegroundColorSpan(
								Color.RED);
						SpannableStringBuilder ssBuilder = new SpannableStringBuilder(
								"Alert !!!!!");
						ssBuilder.setSpan(redSpan, 0,
								"Alert !!!!!".length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						builder.setTitle(ssBuilder);
						builder.setCancelable(false); 
						builder.setMessage("After capturing log. Then , the device will reboot to reset selinux status.");
						builder.setPositiveButton("Ok",new DialogInterface.OnClickListener(){
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								DialogWidgets
								.showProgressDialog(AsusLogToolActivity.this);
								Log.d(TAG_MAIN, "run asus savelogmtp");
								wakeLock.acquire();
								CommandSender.sendCommand(18, messageHandler);		
							}
						});
						builder.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										
									}
								});
						builder.show();
						return;
					}
				} else {
					// For example, a property of "2000" with 1500 free shows "...is 1500MB left...
					// at least 2000MB available." and returns without sending.
					int neededInternalStorageFreeSize = Integer
							.parseInt(checkSaveLogSizeResult);
					long internalStorageFreeSize = CommonUtils
							.getInternalStorageFreeSize();
					if (internalStorageFreeSize < neededInternalStorageFreeSize) {
						String msg = "Insufficient space!!\n"
								+ "Internal storage free size"
								+ (" is " + internalStorageFreeSize
										+ "MB left. Please free up the space " + "and make at least ")
								+ neededInternalStorageFreeSize + "MB available.";
						DialogWidgets.showMsgByDialog(
								AsusLogToolActivity.this, "Error", msg);
						return;
					}
				}
				
				// Reached both from the no-limit path and after a passed size check.
				if(shouldDisableSepolicyAndReboot()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							AsusLogToolActivity.this);
					ForegroundColorSpan redSpan = new ForegroundColorSpan(
							Color.RED);
					SpannableStringBuilder ssBuilder = new SpannableStringBuilder(
							"Alert !!!!!");
					ssBuilder.setSpan(redSpan, 0,
							"Alert !!!!!".length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					builder.setTitle(ssBuilder);
					builder.setCancelable(false); 
					builder.setMessage("After capturing log. Then , the device will reboot to reset selinux status.");
					builder.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									DialogWidgets
									.showProgressDialog(AsusLogToolActivity.this);
									Log.d(TAG_MAIN, "run asus savelogmtp");
									// Acquired only on OK, so cancelling leaves the lock unheld
									// and sends nothing.
									wakeLock.acquire();
									CommandSender.sendCommand(18, messageHandler);		
								}
							});
					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									
								}
							});
					builder.show();
				}else {
					DialogWidgets.showProgressDialog(AsusLogToolActivity.this);
					Log.d(TAG_MAIN, "run asus savelogmtp");
					wakeLock.acquire();
					CommandSender.sendCommand(18, messageHandler);		
				}
			} else {
				DialogWidgets.showMsgByDialog(AsusLogToolActivity.this,
						"Error", "no /data/media or sdcard");
			}
		}
	};
	
	/**
	 * Sets or clears bit 2 of the modem restart property. Only when that changes the value does it
	 * write the new value, set sys.modem.dump to match and start restart_cfg through ctl.start.
	 * For example, "5" with start true becomes 5 | 2 = 7, and "7" with start false becomes 7 & ~2
	 * = 5. "7" with start true, or "" with start false, changes nothing; "" with start true
	 * becomes 2.
	 */
	private int setRamdumpSetting(boolean start) {
		int flag = 0;

		String org = SystemPropertyHelper.get(modemRestartProperty);
		int dump = 0;
		int ret = 0;
		int reset = 0;

		if (!org.isEmpty())
		{
			// parseInt expects a decimal integer in the property.
			reset = Integer.parseInt(org);

			Log.d(TAG_MAIN, "Device sub-system ramdump setting : " + reset + " +++");

			if((reset & 2) == 2)
			{
				Log.d(TAG_MAIN, "Device sub-system ramdump device_on");
				if(start == false)
				{
					reset = reset & (~2);
					dump = reset;
					SystemPropertyHelper.set("sys.modem.dump", "0");
					ret = 1;
				}
			}
			else
			{
				if(start == true)
				{
					reset = reset | 2;
					dump = reset;
					SystemPropertyHelper.set("sys.modem.dump", "1");
					ret = 1;
				}
			}
		}
		else
		{
			if(start == true)
			{
				reset = 2;
				dump = reset;
				SystemPropertyHelper.set("sys.modem.dump", "1");
				ret = 1;
			}
		}

		// ret is 1 only when the bit actually changed, so repeated calls with the same start value
		// do not restart the config service.
		if(ret == 1)
		{
			SystemPropertyHelper.set(modemRestartProperty, String.valueOf(dump));
			SystemPropertyHelper.set("ctl.start", "restart_cfg");

			Log.d(TAG_MAIN, "Device sub-system ramdump setting : " + dump + " ---");
		}
		return flag;
	}
	
	private View.OnClickListener modemResetListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A launcher of the same shape as those above, opening the modem reset configuration
			// screen.
			Log.d(TAG_MAIN, "runModemSilentResetCfg");
			if (isMonkeyRunning())
				return;
			Intent it = new Intent();
			it.setClass(AsusLogToolActivity.this, ModemSilentResetCfg.class);
			startActivity(it);
		}
	};

	private View.OnClickListener configLogcatListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG_MAIN, "runCfgLogcatService");
			if (isMonkeyRunning())
				return;
			Intent it = new Intent();
			it.setClass(AsusLogToolActivity.this, configlogcatservice.class);
			startActivity(it);
		}
	};

	private View.OnClickListener aboutListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG_MAIN, "runAbout");
			if (isMonkeyRunning())
				return;
			Intent it = new Intent();
			it.setClass(AsusLogToolActivity.this, About.class);
			startActivity(it);
		}
	};

	private View.OnClickListener configSepolicyListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(TAG_MAIN, "runConfigSEPolicy");
			if (isMonkeyRunning())
				return;
			Intent it = new Intent();
			it.setClass(AsusLogToolActivity.this, Configsepolicyservice.class);
			startActivity(it);
		}

	};

	private View.OnClickListener shippingModeListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Waits 2000 ms on a main-looper Handler, then reboots with the reason
			// EnterShippingMode. There is no confirmation, and finishing the activity does not
			// cancel the reboot.
			Log.d(TAG_MAIN, "runEnterShippingMode");
			if (isMonkeyRunning())
				return;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					rebootDevice("EnterShippingMode");
				}
			}, 2000);
		}
	};

	private void bindViews() {
		// The lookups assume every id exists in the main layout; a missing id leaves a null field,
		// and bindListeners then throws NullPointerException.
		saveLogButton = (Button) findViewById(R.id.b_savelog);
		saveLogMtpButton = (Button) findViewById(R.id.b_savelogmtp);
		qxdmLogToolButton = (Button) findViewById(R.id.b_qxdm_log_tool);
		finishButton = (Button) findViewById(R.id.b_finish);
		tcpDumpLogToolButton = (Button) findViewById(R.id.b_tcpdump_log_tool);
		qpstDownloadModeButton = (Button) findViewById(R.id.b_qpst_download_mode);
        btHciDumpButton = (Button) findViewById(R.id.b_bt_hcidump_log);
        modemResetConfigButton = (Button) findViewById(R.id.b_modem_reset_config);
		wlanFwLogButton = (Button) findViewById(R.id.b_wlan_fw_log);
		aboutButton = (Button) findViewById(R.id.b_about);
		btClearAllConfigButton = (Button) findViewById(R.id.b_bt_clear_all_config);
		miracastLogToolButton = (Button) findViewById(R.id.b_miracst_log_tool);
		configSepolicyButton = (Button) findViewById(R.id.b_config_sepolicy);
		rebootShippingModeButton = (Button) findViewById(R.id.b_reboot_shipping_mode);
	}

	private void bindListeners() {
		// Must run after bindViews. The logcat-service button is looked up directly here and not
		// kept in a field, and the clear-all-config button carries the stop listener.
		saveLogButton.setOnClickListener(saveLogListener);
		saveLogMtpButton.setOnClickListener(saveLogMtpListener);
		qxdmLogToolButton.setOnClickListener(qxdmLogToolListener);
		finishButton.setOnClickListener(finishListener);
		tcpDumpLogToolButton.setOnClickListener(tcpDumpLogToolListener);
		qpstDownloadModeButton.setOnClickListener(qpstDownloadModeListener);
		btHciDumpButton.setOnClickListener(btHciDumpListener);
		modemResetConfigButton.setOnClickListener(modemResetListener);
		aboutButton.setOnClickListener(aboutListener);
		btClearAllConfigButton.setOnClickListener(uninstallListener);
		wlanFwLogButton.setOnClickListener(wlanFwLogListener);
		miracastLogToolButton.setOnClickListener(miracastLogToolListener);
		configSepolicyButton.setOnClickListener(configSepolicyListener);
		rebootShippingModeButton.setOnClickListener(shippingModeListener);
		findViewById(R.id.b_config_logcat_service).setOnClickListener(configLogcatListener);
	}

	/**
	 * Static, so it outlives the activity; getAppContext returns null until an onCreate has passed
	 * the monkey check.
	 */
	private static Context appContext;

	public static Context getAppContext() {
		return appContext;
	}

	private static final String TAG_MAIN = "LogTool_Main";

	/**
	 * These hold system property names read from the property table, not property values; they
	 * stay null until loadProperties runs.
	 */
	private String asusDebugProperty;
	private String qxdmEnableProperty;
	private String saveLogMtpFolderProperty;
	private String startLogProperty;
	private String checkSaveLogSizeProperty;
	private String qxdmRl0Nrl1Property; 
	private String muploadEnableProperty;
	private String autoUploadEnableProperty;
	private String qxdmMessageProperty;
	private String downloadModeEnableProperty;
	private String modemRestartProperty;
	
	/**
	 * The manager is static, so each new activity instance replaces the previous one's. The wake
	 * lock belongs to its instance, whose handler gets the reply and releases it.
	 */
	private static PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;

	/**
	 * Read from the environment once, at class load; the rescan broadcasts use it as the storage
	 * root, and it is null if the variable is unset.
	 */
	private static final String externalStoragePath = System.getenv("EXTERNAL_STORAGE");

	private static final String secondaryStoragePath = System.getenv("SECONDARY_STORAGE");
	
	private static final String externalDiagLogsDir = externalStoragePath + "/diag_logs";

	private static final String externalDiagCfgPath = externalDiagLogsDir + "/Diag.cfg";

	private static final String secondaryDiagLogsDir = secondaryStoragePath + "/diag_logs";

	private static final String secondaryDiagCfgPath = secondaryDiagLogsDir + "/Diag.cfg";
	
	/**
	 * Filled by bindViews and read by bindListeners; only qpstDownloadModeButton is touched
	 * elsewhere, hidden on x86 by checkUtsSetting.
	 */
	private Button saveLogButton;
	private Button saveLogMtpButton;
	private Button qxdmLogToolButton;
	private Button finishButton;
	private Button tcpDumpLogToolButton;
	private Button qpstDownloadModeButton;
	private Button btHciDumpButton;
	private Button modemResetConfigButton;
	private Button wlanFwLogButton;
	private Button aboutButton;
	private Button btClearAllConfigButton;
	private Button miracastLogToolButton;
	private Button configSepolicyButton;
	private Button rebootShippingModeButton;
}
