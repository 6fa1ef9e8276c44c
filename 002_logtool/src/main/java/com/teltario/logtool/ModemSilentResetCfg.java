/*
 * Provides a settings screen of five checkboxes that edit one integer bit mask held in an Android
 * system property, whose name is read from the "property_table" shared preferences. On create, the
 * views are bound, listeners attached, and applySavedState decodes the current mask into five
 * boolean fields and the checkbox states. Each click handler re-reads the property, flips its own
 * boolean field, sets or clears its bit, writes the mask back and then asks init to start the
 * restart_cfg service through ctl.start. The boolean fields are the state shared between the
 * handlers and the screen, and turning on the notify UI bit also copies the bundled eehui.apk into
 * /data/app.
 */
package com.teltario.logtool;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ModemSilentResetCfg extends Activity {
    
    /**
     * Bound in bindViews; they stay null when onCreate returns early under monkey, but no listener
     * is attached in that case either.
     */
    private CheckBox notifyUiCheckBox;
    private CheckBox modemRestartCheckBox;
    private CheckBox rivaRestartCheckBox;
    private CheckBox lpassRestartCheckBox;
    private CheckBox ramdumpCheckBox;
    
    /**
     * Each flag mirrors one mask bit: notify UI 0x1, ramdump 0x2, modem 0x4, riva 0x8, lpass 0x10.
     * They start false and keep that value when the property is empty.
     */
    private boolean notifyUiEnabled = false;
    private boolean modemRestartEnabled = false;
    private boolean rivaRestartEnabled = false;
    private boolean lpassRestartEnabled = false;
    private boolean ramdumpEnabled = false;
    
    /**
     * Holds the property name, not its value; loadModemRestartProperty fills it, with an empty
     * string when the preference key is absent.
     */
    private String modemRestartProperty;
        
    private View.OnClickListener notifyUiListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            
            // While isMonkeyRunning reports true the click changes neither the property nor the
            // field.
            if(AsusLogToolActivity.isMonkeyRunning()) {
                return;
            }
            
            int value=0;
            String valueString;
            valueString=SystemPropertyHelper.get(modemRestartProperty);
            // An empty property is treated as mask 0, so the first click builds the mask from
            // scratch.
            if (!valueString.isEmpty()) {
                value = Integer.parseInt(valueString);
            }
            
            // The field, not the box's own click toggle, decides the new state, and setChecked
            // then forces the box to match it.
            notifyUiEnabled = !notifyUiEnabled;
            notifyUiCheckBox.setChecked(notifyUiEnabled);            
            if(!notifyUiEnabled) {
                // Only bit 0x1 changes, e.g. mask 3 becomes 2 when turned off, leaving the ramdump
                // bit set and its box checked.
                value = value & (~0x1);
            } else {
                // The copy runs synchronously inside the click handler, before the new mask is
                // written.
                installEehuiApk();
                value = value | 0x1;
            }
            
            // The mask is written before ctl.start so the started restart_cfg service sees the
            // updated value.
            SystemPropertyHelper.set(modemRestartProperty, String.valueOf(value));
            SystemPropertyHelper.set("ctl.start", "restart_cfg");
        }
    };
    
    private View.OnClickListener modemRestartListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            
            if(AsusLogToolActivity.isMonkeyRunning()) {
                return;
            }
            
            int value=0;
            String valueString;
            valueString=SystemPropertyHelper.get(modemRestartProperty);
            if (!valueString.isEmpty()) {
                value = Integer.parseInt(valueString);
            }
            
            modemRestartEnabled = !modemRestartEnabled;
            modemRestartCheckBox.setChecked(modemRestartEnabled);            
            if(!modemRestartEnabled) {
                value = value & (~0x4);
            } else {
                // Example: mask 1 with modem restart turned on gives 1 | 0x4 = 5.
                value = value | 0x4;
            }
            
            SystemPropertyHelper.set(modemRestartProperty, String.valueOf(value));
            SystemPropertyHelper.set("ctl.start", "restart_cfg");
        }
    };
    
    private View.OnClickListener rivaRestartListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            
            if(AsusLogToolActivity.isMonkeyRunning()) {
                return;
            }
            
            int value=0;
            String valueString;
            valueString=SystemPropertyHelper.get(modemRestartProperty);
            if (!valueString.isEmpty()) {
                value = Integer.parseInt(valueString);
            }
            
            rivaRestartEnabled = !rivaRestartEnabled;
            rivaRestartCheckBox.setChecked(rivaRestartEnabled);            
            if(!rivaRestartEnabled) {
                value = value & (~0x8);
            } else {
                // Example: mask 5 with riva restart turned on gives 5 | 0x8 = 13.
                value = value | 0x8;
            }
            
            SystemPropertyHelper.set(modemRestartProperty, String.valueOf(value));
            SystemPropertyHelper.set("ctl.start", "restart_cfg");
        }
    };

    private View.OnClickListener lpassRestartListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            
            if(AsusLogToolActivity.isMonkeyRunning()) {
                return;
            }
            
            int value=0;
            String valueString;
            valueString=SystemPropertyHelper.get(modemRestartProperty);
            if (!valueString.isEmpty()) {
                value = Integer.parseInt(valueString);
            }
            
            lpassRestartEnabled = !lpassRestartEnabled;
            lpassRestartCheckBox.setChecked(lpassRestartEnabled);            
            if(!lpassRestartEnabled) {
                // Example: mask 31 with lpass restart turned off gives 31 & ~0x10 = 15.
                value = value & (~0x10);
            } else {
                value = value | 0x10;
            }
            
            SystemPropertyHelper.set(modemRestartProperty, String.valueOf(value));
            SystemPropertyHelper.set("ctl.start", "restart_cfg");
        }
    };
    
    private View.OnClickListener ramdumpListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            
            if(AsusLogToolActivity.isMonkeyRunning()) {
                return;
            }
            
            int value=0;
            String valueString;
            valueString=SystemPropertyHelper.get(modemRestartProperty);
            if (!valueString.isEmpty()) {
                value = Integer.parseInt(valueString);
            }
            String modemDump;
            
            ramdumpEnabled = !ramdumpEnabled;
            ramdumpCheckBox.setChecked(ramdumpEnabled);
            
            // the ramdump option sets the notify UI option along with it, as bit 0x1 follows 0x2
            notifyUiEnabled = ramdumpEnabled;
            notifyUiCheckBox.setChecked(notifyUiEnabled);
            
            if(!ramdumpEnabled) {
                modemDump="0";
                // 0x3 covers the notify UI and ramdump bits together, e.g. mask 7 turned off
                // becomes 4, and mask 4 turned on becomes 7.
                value = value & (~0x3);
            } else {
                modemDump="1";
                value = value | 0x3;
            }
            
            // sys.modem.dump is set to "1" or "0" in step with bit 0x2, before the mask and the
            // ctl.start request are written.
            SystemPropertyHelper.set("sys.modem.dump", modemDump);
            SystemPropertyHelper.set(modemRestartProperty, String.valueOf(value));
            SystemPropertyHelper.set("ctl.start", "restart_cfg");
        }
    };
    
    // Copies the bundled eehui.apk into /data/app unless it is already present
    private void installEehuiApk() {        
        // An APK already present in either /system/app or /data/app skips the copy, so later
        // clicks do not overwrite it.
        if (!CommonUtils.isFileExisted("/system/app/eehui.apk") && !CommonUtils.isFileExisted("/data/app/eehui.apk")) {            
            AssetManager assetManager = getAssets();
            byte[] buffer = new byte[4096];
            int count;
            
            // Both streams are closed on every path. On IOException the copy stops and is logged,
            // and callers still set bit 0x1.
            try (InputStream is = assetManager.open("eehui.apk")) {
                File file = new File("/data/app");
                if (!file.exists()) {
                    Log.e("SSR_Config","no /data/app folder");
                    file.mkdirs();
                }
                
                try (FileOutputStream fout = new FileOutputStream("/data/app/eehui.apk")) {
                    // Reads 4096-byte chunks until read returns -1, writing only count bytes each
                    // time because the last chunk may be shorter.
                    while(true) {                    
                        count = is.read(buffer);
                        if(count == -1) {
                            break;
                        }
                        fout.write(buffer, 0, count);
                    }
                }
                
                file = new File("/data/app/eehui.apk");
                // Resulting permissions: executable by nobody, readable by all users, writable by
                // the owner only.
                file.setExecutable(false, false);
                file.setReadable(true, false);
                file.setWritable(true, true);
                Log.e("SSR_Config","copy eehui.apk to /data/app");
            } catch (IOException e) {
                Log.e("SSR_Config","copy eehui.apk failed: " + e);
            }
            
        }
    }
    
    /**
     * Must run after setContentView, since findViewById looks up these ids in the inflated layout.
     */
    private void bindViews() {
        notifyUiCheckBox = (CheckBox)findViewById(R.id.cb_enable_notify_ui);
        ramdumpCheckBox = (CheckBox)findViewById(R.id.cb_enable_ramdump);
        modemRestartCheckBox = (CheckBox)findViewById(R.id.cb_enable_modem_restart);
        rivaRestartCheckBox = (CheckBox)findViewById(R.id.cb_enable_riva_restart);
        lpassRestartCheckBox = (CheckBox)findViewById(R.id.cb_enable_lpass_restart);        
    }
    
    private void bindListeners() {
        notifyUiCheckBox.setOnClickListener(notifyUiListener);
        ramdumpCheckBox.setOnClickListener(ramdumpListener);
        modemRestartCheckBox.setOnClickListener(modemRestartListener);
        rivaRestartCheckBox.setOnClickListener(rivaRestartListener);
        lpassRestartCheckBox.setOnClickListener(lpassRestartListener);
    }
    
    private void loadModemRestartProperty() {
        SharedPreferences sharedPreferences = 
                getSharedPreferences("property_table", MODE_PRIVATE);
        // The preference key is itself a string resource, and the stored value is the property
        // name later passed to SystemPropertyHelper.
        modemRestartProperty = sharedPreferences.getString(getString(R.string.property_modem_restart), "");
        Log.d("SSR_Config","Property : persist.sys.modem.restart : "+modemRestartProperty);
    }

    private void applySavedState() {
        loadModemRestartProperty();
        String valueString;
        valueString=SystemPropertyHelper.get(modemRestartProperty);
        int value;
        // A null or empty property leaves all five fields as they are, which is false on a fresh
        // activity.
        if (valueString != null && !valueString.isEmpty()) {
            value = Integer.parseInt(valueString);
            // Each test compares the masked bit with its own value, e.g. mask 20 (0x14) turns on
            // only the modem and lpass flags.
            if((value & 0x1) == 1) {
                // On startup the APK copy is attempted whenever bit 0x1 is already set, unless
                // monkey is running.
                if (!AsusLogToolActivity.isMonkeyRunning()) {
                    installEehuiApk();
                }
                notifyUiEnabled = true;
            } else {
                notifyUiEnabled = false;
            }
            
            if((value & 0x2) == 2) {
                ramdumpEnabled = true;
            } else {
                ramdumpEnabled = false;
            }
            
            if((value & 0x4) == 4) {
                modemRestartEnabled = true;
            } else {
                modemRestartEnabled = false;
            }
            
            if((value & 0x8) == 8) {
                rivaRestartEnabled = true;
            } else {
                rivaRestartEnabled = false;
            }
            
            if((value & 0x10) == 16) {
                lpassRestartEnabled = true;
            } else {
                lpassRestartEnabled = false;
            }
        }
        
        // The boxes are set from the fields even when the property was empty, so view and state
        // agree before any click.
        notifyUiCheckBox.setChecked(notifyUiEnabled);
        ramdumpCheckBox.setChecked(ramdumpEnabled);
        modemRestartCheckBox.setChecked(modemRestartEnabled);
        rivaRestartCheckBox.setChecked(rivaRestartEnabled);
        lpassRestartCheckBox.setChecked(lpassRestartEnabled);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Under monkey this returns after super.onCreate but before the layout is set, so the
            // activity shows no content.
            if(AsusLogToolActivity.isMonkeyRunning()) {
                return;
              }
            setContentView(R.layout.modem_silent_reset_cfg);
            // Views are bound before listeners and applySavedState, both of which dereference the
            // checkboxes.
            bindViews();
            bindListeners();
            applySavedState();

            // On builds where isEngBuild reports true, the title is replaced with the
            // app_name_end_user_version string.
            if(AsusLogToolActivity.isEngBuild()){
                setTitle(getString(R.string.app_name_end_user_version));
            }
        } catch(Exception e) {
            // Any setup exception is logged and swallowed, so the activity stays open with
            // whatever steps had finished.
            Log.e("ERROR", "ERROR IN CODE: " + e.toString());
            e.printStackTrace();
        }        
    }
}
