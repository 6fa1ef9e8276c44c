package com.teltario.eehui;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: sends com.teltario.ssr.ui with -Dtype (default 0) to the activity -Dactivity
 * (eehui or reason, default eehui), as the subsystem-restart notifier does, and prints the dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class EehuiStart {

    @Test
    public void start() {
        String activity = System.getProperty("activity", "eehui");
        int type = Integer.parseInt(System.getProperty("type", "0"));
        EehuiTest.notify("com.teltario.ssr.ui", activity, type);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("=== " + activity + ", type " + type + " ===");
        if (dialog == null) {
            System.out.println("no dialog showed");
        } else {
            System.out.println("title:   " + shadowOf(dialog).getTitle());
            System.out.println("message: " + EehuiTest.message(dialog));
        }
    }
}
