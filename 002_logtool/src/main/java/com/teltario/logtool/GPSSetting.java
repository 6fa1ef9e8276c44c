/*
 * Edits GPS settings kept in persistent system properties: a logging switch, a switch that blocks
 * LTO data, the SUPL server host and port, and which of six GPS configurations is active.
 * loadSettings fills the screen from these properties, then syncSpirentSelection moves the spinner
 * to the applied configuration, which fires onItemSelected to check the configuration files and
 * warn on a mismatch. Apply writes all the properties and hands the configuration change to a
 * background thread, which writes it twice and then re-syncs the spinner on the UI thread. The
 * four parallel arrays are indexed by spinner position.
 */
package com.teltario.logtool;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class GPSSetting extends Activity {
	private RadioGroup serverSelectGroup;
	private EditText suplHostEdit;
	private EditText suplPortEdit;
	private TextView suplHostLabel;
	private TextView suplPortLabel;
	private TextView configExplanationText;
	private Button applyButton;
	private Button defaultButton;
	private Spinner configSpinner;

	/**
	 * selectedIndex is the position the user picked; appliedIndex is the position last derived
	 * from the configuration property; configState is reset to 0 on each selection and set to 1 or
	 * 2 by the file checks there.
	 */
	private int selectedIndex = 0;
	private int appliedIndex = 0;
	private int configState = 0;

	/**
	 * A relative path resolves against the process working directory; configPaths[0] is this same
	 * path.
	 */
	private String gpsConfigPath = "./etc/gps.xml";
	private String[] configPaths = { "./etc/gps.xml", "./etc/gps_logcat.xml", "./etc/gps_spirent.xml",
			"./etc/gps_spirent_areaid.xml", "./etc/gps_spirent_hslp.xml", "./etc/gps_rs.xml" };
	private String[] configNames = { "Default shipping configuration", "Default (redirect GPS log to logcat)",
			"Spirent test configuration", "Area ID test cases", "Alternative H-SLP address test cases",
			"R&S test configuration" };
	private String[] spirentValues = { "0", "logcat", "1", "areaid", "hslp", "rs" };
	private int[] explanationIds = { R.string.gps_config_explanation_0, R.string.gps_config_explanation_logcat,
			R.string.gps_config_explanation_1, R.string.gps_config_explanation_areaid, R.string.gps_config_explanation_hslp,
			R.string.gps_config_explanation_rs };

	/**
	 * Rebuilds the text line by line, so every line, including the last, ends with "\n" whatever
	 * line ending the stream used; an empty stream gives "".
	 */
	public static String readStream(InputStream is) throws IOException {
		BufferedReader reader;
		StringBuilder sb = new StringBuilder();
		String line;
		reader = new BufferedReader(new InputStreamReader(is));
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		reader.close();
		return sb.toString();
	}

	public static String readFile(String path) throws IOException {
		File file = new File(path);
		FileInputStream stream = new FileInputStream(file);
		String buffer = readStream(stream);
		stream.close();
		return buffer;
	}

	private void findViews() {
		serverSelectGroup = (RadioGroup) findViewById(R.id.rg_gps_server_select);
		suplHostEdit = (EditText) findViewById(R.id.et_supl_host);
		suplPortEdit = (EditText) findViewById(R.id.et_supl_port);
		suplHostLabel = (TextView) findViewById(R.id.tv_supl_host);
		suplPortLabel = (TextView) findViewById(R.id.tv_supl_port);
		configExplanationText = (TextView) findViewById(R.id.tv_gps_config_explanation);
		applyButton = (Button) findViewById(R.id.b_agps_server_setting_apply);
		defaultButton = (Button) findViewById(R.id.b_agps_server_setting_default);

		configSpinner = (Spinner) findViewById(R.id.sp_gps_config_file);
	}

	private void applySpirentConfig(final int index) {
		new Thread(new Runnable() {
			public void run() {
				// The first write always differs from spirentValues[appliedIndex]: an applied
				// index of 0 writes "logcat" and any other writes "0". For example, with applied 2
				// ("1") and index 2, the thread writes "0", waits 500 ms, then writes "1", so the
				// property changes even when the target equals the current value.
				int spirent = (appliedIndex == 0 ? 1 : 0);

				SystemPropertyHelper.set("persist.asus.agps.spirent", spirentValues[spirent]);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// When the last selection check set configState to 2, "0" is written whatever
				// index was chosen.
				SystemPropertyHelper.set("persist.asus.agps.spirent", (configState == 2 ? spirentValues[0]
						: spirentValues[index]));

				// The spinner may only be touched on the UI thread, so the re-sync is posted there
				// after both writes.
				GPSSetting.this.runOnUiThread(new Runnable() {
					public void run() {
						syncSpirentSelection();
					}
				});
			}
		}).start();
	}

	private void setListeners() {
		serverSelectGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// loadSettings depends on this listener already being attached when it calls
				// check(), so that the manual fields are shown or hidden to match.
				final int visibility = (checkedId == R.id.rb_gps_supl_server_manual) ? View.VISIBLE : View.GONE;
				suplHostEdit.setVisibility(visibility);
				suplPortEdit.setVisibility(visibility);
				suplHostLabel.setVisibility(visibility);
				suplPortLabel.setVisibility(visibility);
			}
		});

		applyButton.setOnClickListener(applyListener);
		defaultButton.setOnClickListener(resetListener);
	}

	private void loadSettings() {

		((CheckBox) findViewById(R.id.cb_gps_logging)).setChecked(SystemPropertyHelper.getWithDefault("persist.gps.LogEnabled", "0").equals(
				"true"));
		((CheckBox) findViewById(R.id.cb_gps_xtra_disable)).setChecked(SystemPropertyHelper.getWithDefault("persist.asus.agps.block_lto", "0").equals(
				"1"));

		final String host = SystemPropertyHelper.getWithDefault("persist.asus.agps.suplhost", "");
		final String port = SystemPropertyHelper.getWithDefault("persist.asus.agps.suplport", "");

		// An empty host and port select the default server, and only the exact preset pair selects
		// the preset. Any other pair, including one where only one of the two is set, selects
		// manual with both fields filled in.
		if (host.equals("") && port.equals("")) {
			serverSelectGroup.check(R.id.rb_gps_supl_server_default);
		} else if (host.equals("supl.google.com") && port.equals("7275")) {
			serverSelectGroup.check(R.id.rb_gps_supl_server_google);
		} else {
			serverSelectGroup.check(R.id.rb_gps_supl_server_manual);
			suplHostEdit.setText(host);
			suplPortEdit.setText(port);
		}

		configSpinner.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_item, configNames));

		configSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onNothingSelected(AdapterView<?> parent) {
				// no-op
			}

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				selectedIndex = position;
				configState = 0;
				configExplanationText.setText(explanationIds[position]);

				// If the chosen file exists, only position 0 is tested, and a gps.xml holding any
				// of the three other markers gives state 2. If the file is missing, state 2 needs
				// gps.xml to hold the chosen position's marker, otherwise state 1, and position 0
				// always gets 1. If reading gps.xml throws, the state stays 0 and no dialog
				// follows.
				if (new File(configPaths[position]).exists()) {
					if (position == 0) {
						try {
							String buffer = readFile(gpsConfigPath);
							if (buffer.contains("LOGCAT") || buffer.contains("www.spirent-lcs.com")
									|| buffer.contains("slp.rs.de")) {
								configState = 2;
							}
						} catch (Exception e) {
							Log.e("ERROR", "ERROR IN CODE: " + e.toString());
							e.printStackTrace();
						}
					}
				} else {
					try {
						String buffer = readFile(gpsConfigPath);

						switch (selectedIndex) {
							case 0:
								configState = 1;
								break;
							case 1:
								if (buffer.contains("LOGCAT")) {
									configState = 2;
								} else {
									configState = 1;
								}
								break;
							case 2:
							case 3:
							case 4:
								if (buffer.contains("www.spirent-lcs.com")) {
									configState = 2;
								} else {
									configState = 1;
								}
								break;
							case 5:
								if (buffer.contains("slp.rs.de")) {
									configState = 2;
								} else {
									configState = 1;
								}
								break;
						}
					} catch (Exception e) {
						Log.e("ERROR", "ERROR IN CODE: " + e.toString());
						e.printStackTrace();
					}
				}

				// Positions 0 and 1 show the server block and the rest hide it; state 1 warns for
				// every position, while state 2 warns only for position 0.
				switch (selectedIndex) {
					case 1:
						findViewById(R.id.ll_server_setting).setVisibility(View.VISIBLE);

						if (configState == 1) {
							DialogWidgets.showMsgByDialog(GPSSetting.this, "Warning",
									"Setup Default Logcat configuration setting failed.");
						}

						break;

					case 0:
						findViewById(R.id.ll_server_setting).setVisibility(View.VISIBLE);

						if (configState == 1) {
							DialogWidgets.showMsgByDialog(GPSSetting.this, "Error",
									"The gps.xml configuation file disappeared.");
						} else if (configState == 2) {
							DialogWidgets.showMsgByDialog(GPSSetting.this, "Warning",
									"Setup Default configuration setting failed.");
						}

						break;

					case 2:
					case 3:
					case 4:
						findViewById(R.id.ll_server_setting).setVisibility(View.GONE);

						if (configState == 1) {
							DialogWidgets.showMsgByDialog(GPSSetting.this, "Warning",
									"Setup Spirent configuration setting failed.");
						}

						break;

					case 5:
						findViewById(R.id.ll_server_setting).setVisibility(View.GONE);

						if (configState == 1) {
							DialogWidgets.showMsgByDialog(GPSSetting.this, "Warning",
									"Setup R&S Platform configuration setting failed.");
						}

						break;

					default:
						findViewById(R.id.ll_server_setting).setVisibility(View.GONE);
						break;
				}
			}
		});

		syncSpirentSelection();
	}

	private void syncSpirentSelection() {
		// Maps the property back to a position by exact match against spirentValues, so "areaid"
		// selects 3; a value with no match leaves appliedIndex and the spinner unchanged.
		String spirent = SystemPropertyHelper.getWithDefault("persist.asus.agps.spirent", "0");

		for (int i = 0; i < spirentValues.length; i++) {
			if (spirentValues[i].equals(spirent)) {
				// A value of "0" still selects position 5 when gps.xml holds that position's
				// marker; if the read throws, nothing changes.
				if (i == 0) {
					try {
						String buffer = readFile(gpsConfigPath);
						if (buffer.contains("slp.rs.de")) {
							appliedIndex = 5;
							configSpinner.setSelection(5);
						} else {
							appliedIndex = i;
							configSpinner.setSelection(i);
						}
					} catch (Exception e) {
						Log.e("ERROR", "ERROR IN CODE: " + e.toString());
						e.printStackTrace();
					}
				} else {
					appliedIndex = i;
					configSpinner.setSelection(i);
				}
				break;
			}
		}
	}

	private View.OnClickListener resetListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (AsusLogToolActivity.isMonkeyRunning()) {
				return;
			}

			((CheckBox) findViewById(R.id.cb_gps_logging)).setChecked(false);
			((CheckBox) findViewById(R.id.cb_gps_xtra_disable)).setChecked(false);
			// Checking the default button fires the visibility listener and hides the manual
			// fields. onClick(null) is used because applyListener never reads its view argument.
			serverSelectGroup.check(R.id.rb_gps_supl_server_default);
			applyListener.onClick(null);
		}
	};

	private View.OnClickListener applyListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (AsusLogToolActivity.isMonkeyRunning()) {
				return;
			}

			// Logging is stored as "true" or "0", which matches loadSettings, where only "true"
			// checks the box.
			SystemPropertyHelper.set("persist.gps.LogEnabled", ((CheckBox) findViewById(R.id.cb_gps_logging)).isChecked() ? "true" : "0");
			SystemPropertyHelper.set("persist.asus.agps.block_lto", ((CheckBox) findViewById(R.id.cb_gps_xtra_disable)).isChecked() ? "1"
					: "0");

			String host = "";
			String port = "";

			// Host and port come from the radio group only for positions 0 and 1; for the test
			// configurations both properties are written empty.
			if (selectedIndex == 0 || selectedIndex == 1) {
				switch (serverSelectGroup.getCheckedRadioButtonId()) {

					case R.id.rb_gps_supl_server_default:
						host = "";
						port = "";
						break;

					case R.id.rb_gps_supl_server_google:
						host = "supl.google.com";
						port = "7275";
						break;

					case R.id.rb_gps_supl_server_manual:
						host = suplHostEdit.getText().toString();
						port = suplPortEdit.getText().toString();
						break;
				}
			}

			SystemPropertyHelper.set("persist.asus.agps.suplhost", host);
			SystemPropertyHelper.set("persist.asus.agps.suplport", port);

			// The spinner's chosen position is passed, and the two writes with their 500 ms pause
			// run on their own thread rather than the UI thread.
			applySpirentConfig(selectedIndex);

			DialogWidgets.showMsgByDialog(GPSSetting.this, "Info", "The setting will take effect after reboot the system.");
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			if (AsusLogToolActivity.isMonkeyRunning()) {
				return;
			}

			setContentView(R.layout.gps_setting);

			findViews();
			setListeners();
			loadSettings();

			if (AsusLogToolActivity.isEngBuild()) {
				setTitle(getString(R.string.app_name_end_user_version));
			}
		} catch (Exception e) {
			Log.e("ERROR", "ERROR IN CODE: " + e.toString());
			e.printStackTrace();
		}
	}
}
