/*
 * Robolectric tests that send an intent, with an optional int "type" extra, to one of the
 * com.teltario.eehui activities and inspect the AlertDialog it shows. The target is found by
 * asking the package manager which activities the manifest registers for com.teltario.ssr.ui.
 * notify builds and delivers the intent and is also used by EehuiStart. message reads the dialog's
 * text view. The three tests cover a crash notice, a restart-finish notice, and deliveries that
 * must show no dialog.
 */
package com.teltario.eehui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class EehuiTest {

    /** Starts the activity that the manifest's com.teltario.ssr.ui filter gives for the name. */
    static ActivityController<? extends Activity> notify(String action, String name, Integer type) {
        // The intent is limited to this package. The "type" extra is added only for a non-null
        // type, so a test can deliver an intent that has no type at all.
        Intent intent = new Intent(action).setPackage("com.teltario.eehui");
        if (type != null) {
            intent.putExtra("type", type);
        }
        // The lookup always uses the com.teltario.ssr.ui action, not the action argument. An
        // intent with another action therefore still gets an explicit component and reaches the
        // activity, which is how the tests check that a foreign action shows nothing.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(new Intent("com.teltario.ssr.ui"), 0);
        Class<? extends Activity> activity = null;
        for (ResolveInfo info : found) {
            if (info.activityInfo.name.equals("com.teltario.eehui." + name)) {
                // Only a name whose fully qualified class is registered gets here. Any matched
                // name other than "eehui" maps to reason.class.
                activity = name.equals("eehui") ? eehui.class : reason.class;
                intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
            }
        }
        // Fails the test when the manifest registers no activity with that name for the action.
        assertNotNull("manifest entry for " + name, activity);
        // setup() runs create, start and resume, so any dialog the activity shows is already up
        // when this returns.
        return Robolectric.buildActivity(activity, intent).setup();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void crashNoticeShowsTitleAndTimeAndCloseEndsTheProcess() {
        ActivityController<? extends Activity> controller = notify("com.teltario.ssr.ui", "eehui", 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Pronto Crash", shadowOf(dialog).getTitle().toString());
        // The message must be a timestamp shaped like yyyy-MM-dd HH:mm:ss: a four-digit year, then
        // two-digit fields.
        assertTrue(message(dialog).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // After the click and the looper idle, the same button reads CLOSE and the activity is
        // finishing. The process kill is checked only after destroy has run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("CLOSE", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void restartFinishNoticeShowsTitleAndMissingReasonFile() {
        // Precondition: the host has no such sysfs file, so the dialog must show the missing-file
        // text.
        assertFalse(new File("/sys/module/subsystem_restart/parameters/ssr_reason").exists());
        ActivityController<? extends Activity> controller = notify("com.teltario.ssr.ui", "reason", 5);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("LPASS Restart Finish", shadowOf(dialog).getTitle().toString());
        assertEquals("FILE NOT EXIT", message(dialog));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void missingOrWrongTypeOrOtherActionShowsNoDialog() {
        // Seven deliveries: no type for either activity, types 1, 0 and 6, and the MAIN action.
        // None of them may create an AlertDialog.
        notify("com.teltario.ssr.ui", "eehui", null);
        notify("com.teltario.ssr.ui", "reason", null);
        notify("com.teltario.ssr.ui", "eehui", 1);
        notify("com.teltario.ssr.ui", "reason", 0);
        notify("com.teltario.ssr.ui", "reason", 6);
        notify("android.intent.action.MAIN", "eehui", 0);
        notify("android.intent.action.MAIN", "reason", 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
