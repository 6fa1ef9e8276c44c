/*
 * Lets the user start and stop modem diagnostic logging by writing system properties that an
 * outside service reacts to, and reports the outcome the service writes back as a numeric status.
 * The names of these properties come from the "property_table" preferences in loadProperties.
 * onCreate runs findViews, initState and setListeners in that order. A start press leads to a
 * confirmation dialog, which writes the properties and starts ModemStatusThread. That thread polls
 * the status property and then posts to messageHandler, which maps the status code onto the
 * buttons and status text. The messageBusy flag is shared by the dialog, the handler and onStart
 * so that one pending start is not repeated or overwritten.
 */
package com.teltario.logtool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class QXDMLogTool extends Activity {
	
	/**
	 * Holds the most recently started status poller; each start confirmation or stop press assigns
	 * a new one.
	 */
	ModemStatusThread logThread;
	
	/**
	 * Set in onCreate and used only by the reboot action (act 3) of showAlertDialog.
	 */
	private static PowerManager powerManager = null;	
	private Button startButton, stopButton;
	private TextView statusView, logPathView;
	private EditText logDirEdit;
	private Spinner filterSpinner;
	private TextView filterView;
	private ArrayAdapter<String> filterAdapter;
	private CheckBox nrtModeCheck;
	private CheckBox audioLogCheck;
	private Context appContext = null;

	/**
	 * These hold system property names, not their values; a missing preference key leaves the name
	 * as "".
	 */
	private String enableProp, messageProp, maxFilesProp, nrtModeProp, filterProp, storageModeProp, audioLogProp;

	// new Secondary/external Storage PATH
	private final String secondaryStoragePath = new CommonUtils().getExternalSdcardPath();
	private static final String externalStoragePath = System.getenv("EXTERNAL_STORAGE");
	private static final String baseLogDir = externalStoragePath + "/diag_logs";
	private final String diagLogPath = secondaryStoragePath + "/diag_logs"; 
	private final String diagConfigPath = diagLogPath+ "/Diag.cfg"; 
	private String pendingPath = null;
	/**
	 * Text shown in logDirEdit; initState sets it from storageModeProp and the storage dialog sets
	 * it from the user's choice.
	 */
	private String storageLabel = "Internal EMMC - Default";

	/**
	 * initState sets this to the card mount point plus "/diag_logs/QXDM_logs"; it is the external
	 * path shown when no external path property is set.
	 */
	private String qxdmLogPath = null;

    private static final String logDir = baseLogDir;
	/**
	 * Default filter; setListeners preselects it when filterProp is empty or names a file that is
	 * not listed.
	 */
	private static final String configFilePath = logDir+"/Diag.cfg";

    /**
     * Computed once in onCreate; it decides whether the storage dialog offers the external card
     * and whether a stop triggers a rescan.
     */
    private boolean canWriteSecondary;
	// set while waiting for the modem status after a start request
	private boolean messageBusy = false;
	/**
	 * Built while the activity is constructed, so it is bound to the main looper, and
	 * ModemStatusThread can touch views only by posting message 1 here.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Re-reads the status when the message is handled rather than receiving it in the
				// message, with 0 when it is unset or unreadable.
				int statusMessage = SystemPropertyHelper.getInt(messageProp, 0);
				TextView messageView = (TextView) findViewById(R.id.tv_qxdm_log_status);
				switch (statusMessage) {
				// Status 0 means the poller ran out of retries; clearing enableProp withdraws the
				// start request so a later onStart shows "Stopped.".
				case 0: // err no response
			        messageView.setText("err : service no response");
					SystemPropertyHelper.set(enableProp,"0");
					break;
				case 1: // started 
		        	messageView.setText("Logging...");
		        	startButton.setEnabled(false);
		        	stopButton.setEnabled(true);
		        	logDirEdit.setEnabled(false);
		            nrtModeCheck.setEnabled(false);
		            audioLogCheck.setEnabled(false);
					break;
				// Each error status (2 to 6 and unknown codes) shows its text and clears
				// enableProp, leaving the start button enabled for another try.
				case 2:
			        messageView.setText("err : Create path failure");
			        SystemPropertyHelper.set(enableProp,"0");
					break;
				case 3:
			        messageView.setText("err : Read Diag.cfg failure");
			        SystemPropertyHelper.set(enableProp,"0");
					break;
				case 4:
			        messageView.setText("err : Read property value failure");
			        SystemPropertyHelper.set(enableProp,"0");
					break;
				case 5:
			        messageView.setText("err : Read Listen_SDCard_thread failure");
			        SystemPropertyHelper.set(enableProp,"0");
					break;
				case 6:
			        messageView.setText("err : Read WatchDirectory failure");
			        SystemPropertyHelper.set(enableProp,"0");
					break;
				case 7: // stopped
			        // statusView and messageView are the same widget (tv_qxdm_log_status), so
			        // every case writes to one status line.
			        statusView.setText("Stopped.");
			    	startButton.setEnabled(true);
			    	stopButton.setEnabled(false);
			    	logDirEdit.setEnabled(true);
		            nrtModeCheck.setEnabled(true);
		            audioLogCheck.setEnabled(true);
			    	// rescan the external SD card when logs were written there
		            if (canWriteSecondary && (SystemPropertyHelper.get(storageModeProp).equals("1"))) {
		            	rescanSdcard();
					}
			    	break;
				default:
			        messageView.setText("err : Unknow...");			        
			        SystemPropertyHelper.set(enableProp,"0");
					break;
				}
				// Cleared after every status so a new start can be requested and onStart can
				// refresh the screen again.
				messageBusy = false;
				break;
			default:
				Log.e("LogTool_QXDMLogTool", "unkown message " + msg.what);
				break;
			}
		};
	};

        /**
         * act selects what OK does: 1 nothing, 2 request logging, 3 reboot, 4 close this activity;
         * cancel adds a Cancel button that only dismisses.
         */
        private void showAlertDialog(Context context, String title, String msg, final int act, boolean cancel){
                AlertDialog.Builder asusAlertBuilder = new AlertDialog.Builder(this);
                asusAlertBuilder.setTitle(title);
                asusAlertBuilder.setMessage(msg);
                asusAlertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                        switch (act) {
                                case 1:
                                break;
                                case 2:
                        Log.d("LogTool_QXDMLogTool", "runStartQXDMLog");

                        dialog.dismiss();
                        statusView.setText("wait...");

                        // A start already waiting for its status is not requested twice; the
                        // dialog is already gone and the status reads "wait..." either way.
                        if (messageBusy) {
                        return;
                        }
                        // set messageBusy flag before set enable flag (device is slow!)
                        messageBusy = true;
                        // Zeroing the status before raising enableProp makes the poller wait for a
                        // fresh reply; a stale non-zero status would end polling at once and be
                        // shown as this start's result.
                        SystemPropertyHelper.set(messageProp,"0");
                        SystemPropertyHelper.set(enableProp,"1");
                        DialogWidgets.showProgressDialog(QXDMLogTool.this);
                        logThread = new ModemStatusThread();
                        logThread.start();

                                break;
                                case 3:
                                 QXDMLogTool.powerManager.reboot("reboot");
                                break;
                                case 4:
                                 QXDMLogTool.this.finish();
                                break;
                       	}
                }
        });
		if(cancel){
       	asusAlertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

        	                public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                        }
               	});
		}
		// With cancel off, only the button can close the dialog, so error dialogs with act 4
		// always end by closing the activity.
		asusAlertBuilder.setCancelable(false);
                asusAlertBuilder.show();
	}

	/**
	 * Must run before initState and setListeners, which both dereference these view fields.
	 */
	private void findViews() {
		Log.d("LogTool_QXDMLogTool", "QXDMLogToolAct, findViews()");
		statusView = (TextView)findViewById(R.id.tv_qxdm_log_status);
		logDirEdit = (EditText)findViewById(R.id.et_qxdm_log_dir);
		filterView = (TextView)findViewById(R.id.tv_qxdm_filter);
		filterSpinner = (Spinner)findViewById(R.id.sp_qxdm_filter);
		logPathView = (TextView)findViewById(R.id.tv_qxdm_logpath);
		startButton = (Button)findViewById(R.id.b_qxdm_start_log);
		stopButton = (Button)findViewById(R.id.b_qxdm_stop_log);
		nrtModeCheck = (CheckBox)findViewById(R.id.cb_enable_nrt_mode);
		audioLogCheck = (CheckBox)findViewById(R.id.cb_enable_audio_log);
	}

	private void setListeners() {
		Log.d("LogTool_QXDMLogTool", "QXDMLogToolAct, setListensers()");
		logDirEdit.setOnClickListener(dirClickListener);
		startButton.setOnClickListener(startClickListener);
		stopButton.setOnClickListener(stopClickListener);
		nrtModeCheck.setOnCheckedChangeListener(nrtCheckListener);
		audioLogCheck.setOnCheckedChangeListener(audioCheckListener);
		// setup filter dropdown
		String filterFiles[] = listFilterFiles();
		if (filterFiles == null) {
                showAlertDialog(QXDMLogTool.this, "ERROR", "Filter doesn't exist, modem log tool will be closed!",4,false);
		} else {
			filterAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, filterFiles );
			filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			filterSpinner.setAdapter(filterAdapter);
			filterSpinner.setOnItemSelectedListener(filterSelectListener);

			String ff = SystemPropertyHelper.getWithDefault(filterProp,"");
			int f = 0, c = 0;
			boolean found = false;
			// found is set true even if the default is not listed, so f stays 0 and the first file
			// is selected; with [a.cfg, configFilePath] the loop gives f = 1.
			if (ff.isEmpty()) {
				// use the default config if the property is not set
				found = true;
				Log.i("LogTool_QXDMLogTool", "empty filter set to def "+configFilePath);
				for (String ft : filterFiles) {
					if (configFilePath.equals(ft)) {
						f = c;
						break;
					}
					c++;
				}				
			} else {
				// find selected filter on list
				for (String ft : filterFiles) {
					if (ff.equals(ft)) {						
						f = c;
						found = true;
						break;
					}
					c ++;
				}

				if (!found) {
					// fall back to the default config, if listed
					c = 0;
					for (String ft : filterFiles) {
						if (configFilePath.equals(ft)) {
							f = c;
							found = true;
							break;
						}
						c++;
					}				
				}
			}

			// select the matching filter, or the first one
			if (found) {
				// When the spinner reports the selection, filterSelectListener stores it in
				// filterProp if it differs, so an unlisted filter value is replaced by the
				// selected file.
				filterSpinner.setSelection(f);
			} else {
				filterSpinner.setSelection(0);
			}
		}
	}

	/**
	 * Announces the external card as mounted again for the current user so its new log files are
	 * scanned; it needs appContext from onCreate.
	 */
	private void rescanSdcard() {
		File sdCardDirectory = new File(secondaryStoragePath);
		Log.d("LogTool_QXDMLogTool", "Re-scan "+secondaryStoragePath+" for external SDCARD");
		this.appContext.sendBroadcastAsUser(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + sdCardDirectory)), android.os.Process.myUserHandle());
	}

	/**
	 * Collects absolute paths of files whose names end in ".cfg" in any letter case, searching the
	 * three directories in order; listFiles returns null for a missing or unreadable directory,
	 * which is skipped.
	 */
	private String[] listFilterFiles() {
		ArrayList<String> tempList = new ArrayList<String>();
		// build a filter to list only cfg files
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return (name.toLowerCase().endsWith(".cfg"));
			}
		};

		File f = new File("/data/media/diag_logs");
                File[] files = f.listFiles(filter);
                if (files != null) {
                        for (File file : files) {
                                tempList.add(file.getAbsolutePath());
                        }
                }

		f = new File("/system/etc/qxdm");
                files = f.listFiles(filter);
                if (files != null) {
                        for (File file : files) {
                                tempList.add(file.getAbsolutePath());
                        }
                }
		
		f = new File(baseLogDir);
                files = f.listFiles(filter);
                if (files != null) {
                        for (File file : files) {
                                tempList.add(file.getAbsolutePath());
                        }
                }	
		
		// Returns null rather than an empty array, which is the case setListeners checks for.
		if (tempList.isEmpty())
			return null;
		return tempList.toArray(new String[tempList.size()]);
	}

	/**
	 * An unset storage mode counts as internal; any value other than "0" or "1" makes the press do
	 * nothing.
	 */
	private Button.OnClickListener startClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			String diagStorageFlag = null;

			// Block monkey test
			if (AsusLogToolActivity.isMonkeyRunning())
				return;

			diagStorageFlag = SystemPropertyHelper.getWithDefault(storageModeProp, "0");

			if(diagStorageFlag.equals("0")){
				long size = CommonUtils.getInternalStorageFreeSize();
				// Internal storage needs at least 850 MB free; with 600 free the user gets the
				// "(600MB)" message explaining how to switch to the card instead of the
				// confirmation.
				if(size >= 850)
				{
                                	Log.d("LogTool_QXDMLogTool", "Config modem log default setting");
                                	showAlertDialog(QXDMLogTool.this, "WARNING", "Are you sure to enable it?",2,true);
				} else {
                                        DialogWidgets.showMsgByDialog(
                                                        QXDMLogTool.this,
                                                        "Insufficient space!! (" + size + "MB)",
                                                        "Internal storage free size is less than 850MB." +
                                                        "Please insert SDCARD then enable log manually:"+
                                                        "\n\n" +
                                                        "\"Modem Log Tool\"\n" +
                                                        "-> Select \"EXTERNAL SDCARD\"\n" +
                                                        "-> Press \"Start Modem log\""
                                        );
 				}
			}else if(diagStorageFlag.equals("1")){
                        	showAlertDialog(QXDMLogTool.this, "WARNING", "Are you sure to enable it?",2,true);
			}
		}
	};

	/**
	 * Clears enableProp first and then the status, so the poller waits for the service to answer
	 * with status 7 (stopped); if no answer comes within the retries, the handler shows "service
	 * no response".
	 */
	private Button.OnClickListener stopClickListener = new View.OnClickListener() {
		public void onClick(View v) {

        	Log.d("LogTool_QXDMLogTool", "runStopQXDMLog");

			// Block monkey test
			if (AsusLogToolActivity.isMonkeyRunning())
				return;

			SystemPropertyHelper.set(enableProp,"0");
			SystemPropertyHelper.set(messageProp,"0");
			DialogWidgets.showProgressDialog(QXDMLogTool.this);
			logThread = new ModemStatusThread();
			logThread.start();
		}
	};
	
	private Button.OnClickListener dirClickListener = new View.OnClickListener() {
		public void onClick(View v) {

        	Log.d("LogTool_QXDMLogTool", "runEditQXDMLogDir");

			// Block monkey test
			if (AsusLogToolActivity.isMonkeyRunning())
				return;

        	// Dialog id 1 is built by onCreateDialog; as a managed dialog it is created once and
        	// reused, so its list reflects canWriteSecondary at the first opening.
        	showDialog(1);
        	
		}
	};
	
    /**
     * Writes "1" or "0" to nrtModeProp and locks the filter spinner while the mode is on;
     * initState's setChecked runs before this listener is attached, so startup does not call it.
     */
    private CheckBox.OnCheckedChangeListener nrtCheckListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        	Log.d("LogTool_QXDMLogTool", "runEnableNRTmode");

 			// Block monkey test
 			if (AsusLogToolActivity.isMonkeyRunning())
 				return;

             switch (buttonView.getId()) {
             case R.id.cb_enable_nrt_mode:
         		if (isChecked ) {
         			Log.d("LogTool_QXDMLogTool", "runEnableNRTmode, checked");
        			SystemPropertyHelper.set(nrtModeProp,"1");
        			filterSpinner.setEnabled(false);
        			filterSpinner.setClickable(false);
        			filterSpinner.setAdapter(filterAdapter);
        		} else {
        			Log.d("LogTool_QXDMLogTool", "runEnableNRTmode, unchecked");

        			SystemPropertyHelper.set(nrtModeProp,"0");
        			filterSpinner.setEnabled(true);
        			filterSpinner.setClickable(true);
        			filterSpinner.setAdapter(filterAdapter);
        		}
                 break;
             }
         }
    };
    
    /**
     * Mirrors the checkbox into audioLogProp as "1" or "0".
     */
    private CheckBox.OnCheckedChangeListener audioCheckListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    		Log.d("LogTool_QXDMLogTool", "runEnableAudioLog");

 			// Block monkey test
 			if (AsusLogToolActivity.isMonkeyRunning())
 				return;

             switch (buttonView.getId()) {
             case R.id.cb_enable_audio_log:
         		if (isChecked ) {
         			Log.d("LogTool_QXDMLogTool", "runEnableAudioLog, checked");
        			SystemPropertyHelper.set(audioLogProp,"1");
        		} else {
        			Log.d("LogTool_QXDMLogTool", "runEnableAudioLog, unchecked");
        			SystemPropertyHelper.set(audioLogProp,"0");
        		}
                 break;
             }
         }
    };
    
    private Spinner.OnItemSelectedListener filterSelectListener = new Spinner.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Writes filterProp only when the chosen file differs from the current value, avoiding
			// a redundant property write on every reselection.
			String spFilter = filterAdapter.getItem(position);
			if (spFilter != null && !spFilter.isEmpty()) {
				Log.i("LogTool_QXDMLogTool", "filterFile "+spFilter);
				String sp = SystemPropertyHelper.getWithDefault(filterProp,"");
				if ((sp != null) && (!sp.equals(spFilter))) {
					// selected filter is different than current filter... set!
					SystemPropertyHelper.set(filterProp,spFilter);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
    };
    
    /**
     * Restores the screen from the properties, unless a start is still waiting for the daemon's
     * status. While enabled, status 1 keeps the logging UI. Any other status is shown and
     * enableProp is reset to "0". A non-numeric messageProp makes parseInt throw.
     */
    protected void onStart() {

    	super.onStart();
		Log.d("LogTool_QXDMLogTool", "QXDMLogToolAct, onStart()");
		// A start still waiting for the daemon's status is left to ModemStatusThread, whose reply
		// shows the outcome.
		if (messageBusy) {
			return;
		}

		String enable_value = SystemPropertyHelper.get(enableProp);
		if (enable_value != null && enable_value.equals("1")) {
        	int msg = Integer.parseInt(SystemPropertyHelper.getWithDefault(messageProp, "0"));
        	switch (msg) {
        	case 0:
		        statusView.setText("err : service no response");
				break;
        	case 1:
	        	statusView.setText("Logging...");
	        	startButton.setEnabled(false);
	        	logDirEdit.setEnabled(false);
	            nrtModeCheck.setEnabled(false);
	            audioLogCheck.setEnabled(false);
        		return;
        	case 2:
		        statusView.setText("err : Create path failure");
				break;
        	case 3:
		        statusView.setText("err : Read Diag.cfg failure");
				break;
        	case 4:
		        statusView.setText("err : Read property value failure");			        
				break;
        	case 5:
		        statusView.setText("err : Read Listen_SDCard_thread failure");			        
		        break;
        	case 6:
		        statusView.setText("err : Read WatchDirectory failure");
				break;
			default:
		        statusView.setText("err : Unknow...");			        
				break;
        	}
        	SystemPropertyHelper.set(enableProp,"0");
		} else {
	        statusView.setText("Stopped.");
			// When logging is off, a leftover status is zeroed so the next poll waits for a fresh
			// reply.
			SystemPropertyHelper.set(messageProp,"0");
	        stopButton.setEnabled(false);
		}

    }
    

    
	/**
	 * Polls the status property every 2 seconds for up to 10 retries (about 20 seconds) until it
	 * is non-zero, then closes the progress dialog and posts message 1; if the service answers
	 * after 5 seconds, the loop ends after the third sleep, about 6 seconds in.
	 */
	private class ModemStatusThread extends Thread {
		public void run() {
			try {
	            Log.d("LogTool_QXDMLogTool", "Waiting for modem status");
	            int retrys = 0;
	            int getval = SystemPropertyHelper.getInt(messageProp, 0);
	            while (getval == 0 && retrys < 10) {
					retrys++;
					try {
						Thread.sleep(2000);
					} catch (Exception e) {
						Log.e("LogTool_QXDMLogTool", "Exception: " + e.getMessage());
                    }
					getval = SystemPropertyHelper.getInt(messageProp, 0);
				}
				DialogWidgets.dismissProgressDialog();
				messageHandler.sendEmptyMessage(1);				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Only id 1 is handled. Item 0 picks internal storage and item 1 picks the external card, and
	 * each choice writes storageModeProp and updates the labels, which take effect at the next
	 * start. When the card is not writable, only item 0 exists.
	 */
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case 1:
			final CharSequence[] paths = {"Internal EMMC - Default","External SDCARD"};
			final CharSequence[] internalOnly = {"Internal EMMC - Default"};
			return new AlertDialog.Builder(this)
					.setTitle("QXDM LOG Setting")
					.setItems(canWriteSecondary ? paths : internalOnly, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Log.d("LogTool_QXDMLogTool","whichbutton:"+whichButton);
							if(whichButton == 0){
								String sp = SystemPropertyHelper.getWithDefault("persist.asus.qxdmlog.ipath",
										""); 
								if (sp.isEmpty() || sp.equals("")) {
									// With no internal path property set, the path shown is the
									// resource text.
									pendingPath = getString(R.string.qxdm_log_in_data);
								} else {
									pendingPath = sp;
								}
								storageLabel = "Internal EMMC - Default";
								SystemPropertyHelper.set(storageModeProp,"0");
							} else {
								String sp = SystemPropertyHelper.getWithDefault("persist.asus.qxdmlog.epath",
										""); 
								if (sp.isEmpty() || sp.equals("")) {
									pendingPath = qxdmLogPath;
								} else {
									pendingPath = sp;
								}
								SystemPropertyHelper.set(storageModeProp,"1");
								switch(whichButton) {
								case 1:
									storageLabel = "External SDCARD";
									break;
								default:
									Log.e("LogTool_QXDMLogTool", "non-defined button");
								break;
								}
							}
							refreshPaths();
						}})
						.create();
				
		}
		return null;
	}
	
	/**
	 * Copies the path and label chosen in the storage dialog onto the screen.
	 */
	public void refreshPaths() {
		logPathView.setText(pendingPath);
		logDirEdit.setText(storageLabel);	
	}
	
	/**
	 * Needs the views from findViews and the property names from loadProperties.
	 */
	private void initState() {

		loadProperties();

		String buildArch = SystemPropertyHelper.get("ro.product.cpu.abi");
		String basicPath = SystemPropertyHelper.getWithDefault("ro.epad.mount_point.microsd", "");
		// Prefers the card mount point property and falls back to primary external storage only
		// while it is mounted; if neither applies, basicPath stays "" and the external path
		// becomes "/diag_logs/QXDM_logs".
		if ((basicPath.isEmpty() || basicPath.equals("")) && Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			basicPath = Environment.getExternalStorageDirectory().getPath();
		}
		qxdmLogPath = basicPath;


		// hide the audio log option unless the CPU ABI is x86
		if (buildArch != null && !buildArch.isEmpty() && !buildArch.equals("x86")) {
			audioLogCheck.setVisibility(View.INVISIBLE);
			
			String spFilterProp = SystemPropertyHelper.getWithDefault(filterProp,"");
			if (spFilterProp.isEmpty() || spFilterProp.equals("")) {
				Log.i("LogTool_QXDMLogTool", "Filter path is empty, pop up error message");
				// An unset filter on these builds shows an error whose OK closes the activity.
				showAlertDialog(QXDMLogTool.this, "Modem log error", "err : filter path is empty",4,false);
			}
		}

		// Without a writable card, the mode is forced to internal so later starts and the label
		// never point at the card.
		if (!canWriteSecondary) {
			SystemPropertyHelper.set(storageModeProp,"0");
		}

		qxdmLogPath += "/diag_logs/QXDM_logs";

		int qxdmFlag = SystemPropertyHelper.getInt(storageModeProp, 0);
		String qxdmAudio = SystemPropertyHelper.getWithDefault(audioLogProp,"0");
		if(qxdmAudio.equals("1")){
			// Listeners are not attached yet, so these setChecked calls change only the boxes, not
			// the properties or the spinner.
			audioLogCheck.setChecked(true);
		} else {
			audioLogCheck.setChecked(false);
		}

		String qxdmRl0Nrl1 = SystemPropertyHelper.getWithDefault(nrtModeProp,"0");
		if(qxdmRl0Nrl1.equals("1")){
			nrtModeCheck.setChecked(true);
		} else {
			nrtModeCheck.setChecked(false);
		}
		String pathText;
		// An unset or non-numeric storageModeProp counts as 0, the internal storage.
		if (qxdmFlag == 0) {
			String sp = SystemPropertyHelper.getWithDefault("persist.asus.qxdmlog.ipath",
					""); 
			if (sp.isEmpty() || sp.equals("")) {
				logPathView.setText(R.string.qxdm_log_in_data);
			} else {
				logPathView.setText(sp);
			}
			pathText = "Internal EMMC - Default";
		} else {
			String sp = SystemPropertyHelper.getWithDefault("persist.asus.qxdmlog.epath",
					"");

			if (sp.isEmpty() || sp.equals("")) {
				logPathView.setText(qxdmLogPath);
			} else {
				logPathView.setText(sp);
			}			
			pathText = "External SDCARD";
		}

		storageLabel = pathText;
		logDirEdit.setText(storageLabel);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is only logged, leaving the activity open with whatever part
		// was initialised.
		try {
			super.onCreate(savedInstanceState);
			// Under the monkey test the activity returns before setting a layout, so it shows no
			// controls.
			if (AsusLogToolActivity.isMonkeyRunning())
				return;
			setContentView(R.layout.qxdm_log);
			this.appContext = this.getApplicationContext();
			powerManager = (PowerManager)getSystemService(POWER_SERVICE);
			// The card counts as writable only when its path is non-null, non-empty and
			// File.canWrite reports true.
			canWriteSecondary = ((this.secondaryStoragePath != null)
							&& (!this.secondaryStoragePath.equals("")) 
							&& (!this.secondaryStoragePath.isEmpty())) ? new File(this.secondaryStoragePath).canWrite() : false;
			Log.d("LogTool_QXDMLogTool", "SECONDARY_STORAGE="+this.secondaryStoragePath+", canWrite: "+canWriteSecondary);
			
			findViews();
			initState();
			setListeners();
			if (AsusLogToolActivity.isEngBuild()) {
				setTitle(getString(R.string.app_name_end_user_version));
			}
			
		} catch (Exception e) {
			Log.e("LogTool_QXDMLogTool", "ERROR IN CODE: " + e.toString());
		    e.printStackTrace();
		}
	}
	/**
	 * Each property name is read from "property_table" under a key taken from string resources,
	 * and becomes "" when that key is missing.
	 */
	private void loadProperties() {

	    SharedPreferences sharedPreferences = getSharedPreferences(
	                "property_table", Context.MODE_PRIVATE);

	        enableProp = sharedPreferences.getString(
	                getString(R.string.property_qxdmlog_enable), "");
	        Log.d("LogTool_QXDMLogTool", "Property : persist.asus.qxdmlog.enable : "
	                + enableProp);

	        messageProp = sharedPreferences.getString(
	                getString(R.string.property_qxdmlog_message), "");
	        Log.d("LogTool_QXDMLogTool", "Property : persist.asus.qxdmlog.message : "
	                + messageProp);

	        maxFilesProp = sharedPreferences.getString(
	                getString(R.string.property_qxdmlog_maxfiles), "");
	        Log.d("LogTool_QXDMLogTool", "Property : persist.asus.qxdmlog.maxfiles : "
	                + maxFilesProp);

	        nrtModeProp = sharedPreferences.getString(
	                getString(R.string.property_qxdmlog_RL0NRL1), "");
	        Log.d("LogTool_QXDMLogTool", "Property : persist.asus.qxdmlog.RL0NRL1 : "
	                + nrtModeProp);

	        filterProp = sharedPreferences.getString(
	                getString(R.string.property_qxdmlog_filter), "");
	        Log.d("LogTool_QXDMLogTool", "Property : persist.asus.qxdmlog.filter : "
	                + filterProp);

	        storageModeProp = sharedPreferences.getString(
	                getString(R.string.property_qxdmlog_sd1mmc0), "");
	        Log.d("LogTool_QXDMLogTool", "Property : persist.asus.qxdmlog.sd1mmc0 : "
	                + storageModeProp);
	        
	        audioLogProp = sharedPreferences.getString(
	                getString(R.string.property_asus_audio_logging), "");
	        Log.d("LogTool_QXDMLogTool", "Property : persist.asus.audio.logging : "
	                + audioLogProp);
	  }
}
