/*
 * Robolectric tests that start the log tool's launcher activity, press its buttons, and check the
 * resulting system properties, shared preferences, broadcasts, reboots, dialogs and files. The
 * static helpers are shared with LogToolStart and ModemLogGpsTest. launch and open build
 * activities from resolved or recorded intents, and storage fakes mounted external storage. await
 * pumps the main looper against a wall-clock deadline while background work replies. alert, title,
 * message, click and find inspect and drive the newest dialog. Most tests set properties through
 * SystemPropertyHelper before launch, because start-up reads and rewrites them.
 */
package com.teltario.logtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;

/** The main screen's jobs, each run from its own button. */
@RunWith(RobolectricTestRunner.class)
public class LogToolTest {

    /** Starts the MAIN/LAUNCHER activity, as Android's launcher does. */
    static AsusLogToolActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Resolves the launcher intent within this package. The activity class is then loaded by
        // reflection from the resolved name, so the test follows whatever the manifest declares.
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        try {
            return (AsusLogToolActivity) Robolectric.buildActivity(
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            // A resolved name with no matching class fails the test instead of throwing a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    /** Clicks a button of the screen and starts the activity that the click asked for. */
    static <T extends Activity> T open(Activity screen, int button, Class<T> expected) {
        screen.findViewById(button).performClick();
        // Takes the intent that the click recorded, checks that it names the expected class, and
        // starts that class with the same intent so its extras arrive.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(expected, started).setup().get();
    }

    static String prop(String name) {
        return SystemPropertyHelper.get(name);
    }

    /** Mounts the external storage with the given free megabytes. */
    static void storage(int freeMegabytes) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // ShadowStatFs counts 4096-byte blocks, so 256 blocks make one megabyte. For example,
        // storage(1000) registers 256000 free and available blocks, which is 1000 MB, out of 1<<20
        // blocks (4 GB) in total. The int product stays in range up to about 8.38 million
        // megabytes.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20,
                freeMegabytes * 256, freeMegabytes * 256);
    }

    /** Runs the main looper until the condition holds, as background replies arrive. */
    static void await(BooleanSupplier condition) {
        // The 30-second deadline is wall-clock time, because the replies come from real threads
        // and not from the paused looper.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // The looper is idled before each check, so a condition that already holds returns
            // without any sleep.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails only after a pass that found the condition false past the deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static AlertDialog alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // ProgressDialog extends AlertDialog, so a showing progress dialog is also returned here.
        // awaitAlert's title check is what tells the two apart. Returns null when the newest
        // dialog is hidden or is not an AlertDialog.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static String title(AlertDialog dialog) {
        // String.valueOf turns a missing title into the text "null", so comparisons fail instead
        // of throwing.
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    static void awaitAlert(String title) {
        await(() -> alert() != null && title(alert()).equals(title));
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idles the looper so the work the click posts, such as dismissing the dialog or showing
        // the next one, is done before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first and pre-order; the root itself counts. Returns the first match or null.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static List<String> broadcasts() {
        List<String> targets = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Each entry is the action, a space, then either the explicit receiver class or, for
            // an implicit broadcast, the data Uri. The Uri is "null" when there is none.
            targets.add(intent.getAction() + " " + (intent.getComponent() == null ? intent.getData()
                    : intent.getComponent().getClassName()));
        }
        return targets;
    }

    static List<String> reboots() {
        PowerManager pm = RuntimeEnvironment.getApplication().getSystemService(PowerManager.class);
        return shadowOf(pm).getRebootReasons();
    }

    /**
     * Ends in a space so that appending a receiver class gives the same form that broadcasts()
     * produces.
     */
    private static final String INSTALLED = "com.teltario.loguploader.action.LOGTOOL_INSTALLED ";

    @Test
    public void launcherOpensTheMainScreenWithItsButtons() {
        AsusLogToolActivity main = launch();
        assertEquals("Log Tool", main.getTitle().toString());
        ViewGroup buttons = (ViewGroup) main.findViewById(R.id.b_savelog).getParent();
        // All 15 children of the button container must be Buttons with non-empty labels; a child
        // of another type fails the cast.
        assertEquals(15, buttons.getChildCount());
        for (int i = 0; i < buttons.getChildCount(); i++) {
            assertFalse(((Button) buttons.getChildAt(i)).getText().toString().isEmpty());
        }
    }

    @Test
    public void startUpWritesThePropertyTableAndSetsTheSwitches() {
        File tcpdump = new File("/sdcard/asus_log");
        // Records whether the folder was there before, so the cleanup below removes only what this
        // test caused to be created.
        boolean existed = tcpdump.exists();
        storage(2000);
        launch();

        SharedPreferences table = RuntimeEnvironment.getApplication()
                .getSharedPreferences("property_table", Context.MODE_PRIVATE);
        // Start-up must fill the property_table preferences with 23 entries, mapping short keys to
        // full property names.
        assertEquals(23, table.getAll().size());
        assertEquals("persist.asus.startlog", table.getString("startlog", ""));
        assertEquals("1", prop("persist.asus.startlog"));
        assertEquals("1", prop("persist.asus.mupload.enable"));
        assertEquals("1", prop("persist.asus.autoupload.enable"));
        assertEquals("2", prop("persist.sys.modem.restart"));
        assertEquals("1", prop("sys.modem.dump"));
        assertEquals("restart_cfg", prop("ctl.start"));
        // Two explicit broadcasts of the installed action, in this order, one to each uploader
        // receiver.
        assertEquals(List.of(INSTALLED + "com.teltario.loguploaderproxy.LogtoolInstalledReceiver",
                INSTALLED + "com.teltario.loguploader.LogtoolInstalledReceiver"), broadcasts());
        assertTrue(tcpdump.isDirectory());
        if (!existed) {
            tcpdump.delete();
            new File("/sdcard").delete();
        }
    }

    @Test
    public void propertyTableFollowsFirstApiLevelAndRog() {
        SharedPreferences table = RuntimeEnvironment.getApplication()
                .getSharedPreferences("property_table", Context.MODE_PRIVATE);
        // With first API level 27, the table keeps the persist.asus names.
        SystemPropertyHelper.set("ro.product.first_api_level", "27");
        launch();
        assertEquals("persist.asus.wlanfwdbg", table.getString("wlanfwdbg", ""));
        assertEquals("2", prop("persist.sys.modem.restart"));

        // On P both name sets must be those that shouldDisableSepolicyAndReboot reads.
        for (String rog : new String[] {"1", "0"}) {
            SystemPropertyHelper.set("ro.product.first_api_level", "28");
            SystemPropertyHelper.set("ro.asus.rog", rog);
            // Cleared before each launch, so the check for "2" below reflects a write made by that
            // launch rather than one left from the previous pass.
            SystemPropertyHelper.set("persist.vendor.modem.restart", "");
            launch();
            assertEquals("persist.vendor.asus.wlanfwdbg", table.getString("wlanfwdbg", ""));
            assertEquals("persist.vendor.asus.qxdmlog.enable", table.getString("qxdmlog_enable", ""));
            assertEquals("persist.vendor.modem.restart", table.getString("modem_restart", ""));
            assertEquals("init.svc.savelog", table.getString("savelog", ""));
            assertEquals("1", prop("persist.vendor.asus.startlog"));
            assertEquals("2", prop("persist.vendor.modem.restart"));
        }
    }

    @Test
    public void startUpKeepsSetFlagsAndFollowsSkuAbiAndRamdumpBit() {
        // With sku att, a mupload flag of 0 becomes 2, an autoupload of 7 is kept, an RL0NRL1 of 5
        // becomes 1, and a modem restart of 5 becomes 7. The x86 ABI hides the QPST button.
        SystemPropertyHelper.set("ro.build.asus.sku", "att");
        SystemPropertyHelper.set("persist.asus.mupload.enable", "0");
        SystemPropertyHelper.set("persist.asus.autoupload.enable", "7");
        SystemPropertyHelper.set("persist.asus.qxdmlog.RL0NRL1", "5");
        SystemPropertyHelper.set("persist.sys.modem.restart", "5");
        SystemPropertyHelper.set("ro.product.cpu.abi", "x86");
        AsusLogToolActivity main = launch();
        assertEquals("2", prop("persist.asus.mupload.enable"));
        assertEquals("7", prop("persist.asus.autoupload.enable"));
        assertEquals("1", prop("persist.asus.qxdmlog.RL0NRL1"));
        assertEquals("7", prop("persist.sys.modem.restart"));
        assertEquals(View.GONE, main.findViewById(R.id.b_qpst_download_mode).getVisibility());

        // Second launch: with sku WW, set values 3 and 0 are kept, and the arm64 ABI shows the
        // QPST button again.
        SystemPropertyHelper.set("ro.build.asus.sku", "WW");
        SystemPropertyHelper.set("persist.asus.mupload.enable", "3");
        SystemPropertyHelper.set("persist.asus.qxdmlog.RL0NRL1", "0");
        SystemPropertyHelper.set("ro.product.cpu.abi", "arm64-v8a");
        main = launch();
        assertEquals("3", prop("persist.asus.mupload.enable"));
        assertEquals("7", prop("persist.asus.autoupload.enable"));
        assertEquals("0", prop("persist.asus.qxdmlog.RL0NRL1"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.b_qpst_download_mode).getVisibility());
    }

    @Test
    public void saveLogRunsCommandOneAndShowsTheReply() throws InterruptedException {
        SystemPropertyHelper.set("init.svc.savelog", "stopped"); // left from an earlier run
        AsusLogToolActivity main = launch();
        storage(1000);
        main.findViewById(R.id.b_savelog).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The command has been issued once ctl.start names savelog. The service state is then
        // moved through running and back to stopped by hand.
        await(() -> "savelog".equals(prop("ctl.start")));
        SystemPropertyHelper.set("init.svc.savelog", "running");
        // A real 2.5-second wait, with the service still reported running, must leave the progress
        // dialog up. The reply alert may appear only after the state returns to stopped.
        Thread.sleep(2500);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        SystemPropertyHelper.set("init.svc.savelog", "stopped");
        awaitAlert("Log directory");
        assertEquals("savelog successed. Thank you !!", message(alert()));
    }

    @Test
    public void saveLogsRefuseMissingStorageAndTooLittleSpace() {
        AsusLogToolActivity main = launch();
        // With no storage mounted, each save button refuses with its own message.
        main.findViewById(R.id.b_savelog).performClick();
        assertEquals("Please insert SD card.", message(alert()));
        main.findViewById(R.id.b_savelogmtp).performClick();
        assertEquals("no /data/media or sdcard", message(alert()));

        // 999 MB fails both checks: the plain save needs more than 1 GB, and the MTP save is held
        // to the 1000 MB that checksavelogsize sets.
        storage(999);
        main.findViewById(R.id.b_savelog).performClick();
        assertEquals("Please free space in sd card more than 1GB.", message(alert()));
        SystemPropertyHelper.set("persist.asus.checksavelogsize", "1000");
        main.findViewById(R.id.b_savelogmtp).performClick();
        assertTrue(message(alert()).startsWith("Insufficient space!!\nInternal storage free size is 999MB"));
    }

    @Test
    public void saveLogToMtpWritesTheNoteAndShowsTheLogPath() throws Exception {
        File folder = Files.createTempDirectory("savelogmtp").toFile();
        // The property points the MTP save at a temporary folder, where the note file is later
        // read back.
        SystemPropertyHelper.set("asus.savelogmtp.folder", folder.getPath());
        AsusLogToolActivity main = launch();
        storage(10);
        main.findViewById(R.id.b_savelogmtp).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // The wake lock must be held while the command runs and released once the notes alert
        // appears.
        assertTrue(wakeLock.isHeld());
        launch(); // the screen is made anew while command 18 runs
        await(() -> "savelogmtp".equals(prop("ctl.start")));
        SystemPropertyHelper.set("init.svc.savelogmtp", "stopped");
        awaitAlert("Bug Notes");
        assertFalse(wakeLock.isHeld());
        assertTrue(broadcasts().contains(Intent.ACTION_MEDIA_MOUNTED + " file://" + System.getenv("EXTERNAL_STORAGE")));

        // The text typed in the Bug Notes alert's input field must be written byte for byte to
        // Note.txt in the folder, with mode rwxr--r--.
        find(alert().getWindow().getDecorView(), EditText.class).setText("camera froze");
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("camera froze", new String(Files.readAllBytes(new File(folder, "Note.txt").toPath())));
        assertEquals("rwxr--r--", PosixFilePermissions.toString(
                Files.getPosixFilePermissions(new File(folder, "Note.txt").toPath())));
        assertEquals("Info:Log Path", title(alert()));
        assertEquals(folder.getPath(), message(alert()));
        // Six seconds of looper time pass with no reboot, whereas the sepolicy case below reboots
        // within five.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(reboots().isEmpty());
    }

    @Test
    public void saveLogToMtpAlertsFirstAndRebootsWhenSepolicyMustBeReset() {
        // With this flag set, the MTP save first asks for confirmation with an alert before doing
        // anything.
        SystemPropertyHelper.set("persist.vendor.asus.wlanfwdbg", "1");
        AsusLogToolActivity main = launch();
        storage(10);
        main.findViewById(R.id.b_savelogmtp).performClick();
        assertEquals("Alert !!!!!", title(alert()));
        // Marked stopped before confirming, so the command finishes as soon as it is started.
        SystemPropertyHelper.set("init.svc.savelogmtp", "stopped");
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        awaitAlert("Bug Notes");
        click(alert(), DialogInterface.BUTTON_NEGATIVE);
        // Splitting the idle shows the reboot falls after 4 and by 5 seconds after the notes alert
        // is dismissed.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(reboots().isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(List.of("reboot"), reboots());
    }

    @Test
    public void clearAllConfigNeedsTheCodeThenResetsAndCloses() {
        AsusLogToolActivity main = launch();
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        notifications.notify(1, new Notification());
        SystemPropertyHelper.set("persist.asus.qxdmlog.enable", "1");

        main.findViewById(R.id.b_bt_clear_all_config).performClick();
        // Cancelling the first confirmation must leave the uninstall flag unset and the start-log
        // flag on.
        click(alert(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", prop("sys.logtool.asus.uninstall"));
        assertEquals("1", prop("persist.asus.startlog"));

        main.findViewById(R.id.b_bt_clear_all_config).performClick();
        AlertDialog stop = alert();
        assertEquals("STOP UTS?", title(stop));
        // The code the user must type is the last four characters of the dialog message.
        String code = message(stop).substring(message(stop).length() - 4);
        EditText entry = find(stop.getWindow().getDecorView(), EditText.class);
        assertFalse(stop.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // Picks a wrong code that surely differs from the real one: 1001 when the code is 1000,
        // otherwise 1000.
        entry.setText(code.equals("1000") ? "1001" : "1000");
        assertFalse(stop.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        entry.setText(code);
        assertTrue(stop.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        click(stop, DialogInterface.BUTTON_POSITIVE);

        for (String name : new String[] {"persist.asus.startlog", "persist.asus.mupload.enable",
                "persist.asus.autoupload.enable", "persist.asus.qxdmlog.enable",
                "persist.asus.qxdmlog.message", "persist.sys.downloadmode.enable",
                "persist.sys.modem.restart", "sys.modem.dump"}) {
            assertEquals(name, "0", prop(name));
        }
        assertEquals("1", prop("sys.logtool.asus.uninstall"));
        // Confirming with the right code zeroes all eight properties, sets the uninstall flag,
        // sends broadcasts (four in total since launch), cancels notification 1 and shows a
        // warning whose button finishes the screen.
        assertEquals(4, broadcasts().size());
        assertNull(shadowOf(notifications).getNotification(1));
        assertEquals("WARNING!!", title(alert()));
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void shippingModeRebootsTwoSecondsAfterTheClick() {
        AsusLogToolActivity main = launch();
        main.findViewById(R.id.b_reboot_shipping_mode).performClick();
        // The reboot must not happen at 1900 ms and must happen by 2000 ms, so it is due 2 seconds
        // after the click.
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertTrue(reboots().isEmpty());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(List.of("EnterShippingMode"), reboots());
    }

    @Test
    public void finishClosesTheScreen() {
        AsusLogToolActivity main = launch();
        main.findViewById(R.id.b_finish).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aboutShowsItsScreenAndLogsTheTable() {
        About about = open(launch(), R.id.b_about, About.class);
        assertTrue(about.findViewById(android.R.id.content) instanceof ViewGroup);
        // The About screen has a single content view. Start-up must log the savelog table entry as
        // key:value under the SharedPreferences tag.
        assertEquals(1, ((ViewGroup) about.findViewById(android.R.id.content)).getChildCount());
        assertTrue(ShadowLog.getLogsForTag("SharedPreferences").stream()
                .anyMatch(log -> log.msg.equals("savelog:init.svc.savelog")));
    }
}
