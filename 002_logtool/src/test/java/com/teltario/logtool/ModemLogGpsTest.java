/*
 * Robolectric tests for two screens: the modem log screen, reached through a main-screen button
 * using LogToolTest's helpers, and the exported GPSSetting activity, started by an explicit
 * intent. The modem tests create filter files under the diag_logs folder of EXTERNAL_STORAGE and
 * drive the screen through the persist.asus.qxdmlog properties that report the daemon's state.
 * They then check status text, button states and dialogs. The GPS tests write files under a
 * relative etc folder and check the properties written by Apply and Default. An @After method
 * deletes both folders so that no test sees another's files.
 */
package com.teltario.logtool;

import static com.teltario.logtool.LogToolTest.alert;
import static com.teltario.logtool.LogToolTest.await;
import static com.teltario.logtool.LogToolTest.awaitAlert;
import static com.teltario.logtool.LogToolTest.click;
import static com.teltario.logtool.LogToolTest.launch;
import static com.teltario.logtool.LogToolTest.message;
import static com.teltario.logtool.LogToolTest.open;
import static com.teltario.logtool.LogToolTest.prop;
import static com.teltario.logtool.LogToolTest.storage;
import static com.teltario.logtool.LogToolTest.title;
import static com.teltario.logtool.SettingsScreensTest.checked;
import static com.teltario.logtool.SettingsScreensTest.enabled;
import static com.teltario.logtool.SettingsScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The modem log tool, opened from the main screen, and GPSSetting, started by intent. */
@RunWith(RobolectricTestRunner.class)
public class ModemLogGpsTest {

    /**
     * When EXTERNAL_STORAGE is unset, the null parent makes this the relative path diag_logs.
     */
    private static final File DIAG_LOGS = new File(System.getenv("EXTERNAL_STORAGE"), "diag_logs");
    private static final String DIAG_CFG = DIAG_LOGS + "/Diag.cfg";
    /**
     * Relative to the working directory of the test run.
     */
    private static final File ETC = new File("etc");

    @After
    public void removeFiles() {
        for (File dir : new File[] {DIAG_LOGS, ETC}) {
            File[] files = dir.listFiles();
            // listFiles gives null when the folder is absent, which skips the loop. Only files one
            // level deep are removed before the folder itself.
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
            dir.delete();
        }
    }

    static void write(String path, String text) throws IOException {
        // Creates missing parent folders first. The text is written with the platform default
        // charset, and an existing file is replaced.
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), text.getBytes());
    }

    static QXDMLogTool openModemLog() {
        return open(launch(), R.id.b_qxdm_log_tool, QXDMLogTool.class);
    }

    static String selectedFilter(QXDMLogTool tool) {
        // The spinner's items are the filter paths as strings.
        return (String) ((Spinner) tool.findViewById(R.id.sp_qxdm_filter)).getSelectedItem();
    }

    @Test
    public void modemLogStartsAndStopsWithTheDaemonStatus() throws IOException {
        write(DIAG_CFG, "");
        SystemPropertyHelper.set("persist.asus.qxdmlog.filter", DIAG_CFG);
        QXDMLogTool tool = openModemLog();
        // 850 MB is enough to start logging; modemLogStatusStorageAndCheckboxes shows 849 is
        // refused.
        storage(850);
        assertEquals("Stopped.", text(tool, R.id.tv_qxdm_log_status));
        assertEquals(DIAG_CFG, selectedFilter(tool));

        tool.findViewById(R.id.b_qxdm_start_log).performClick();
        assertEquals("WARNING", title(alert()));
        // Confirming the warning sets the enable flag. The status then stays at wait... until the
        // daemon reports through the message property.
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", prop("persist.asus.qxdmlog.enable"));
        assertEquals("wait...", text(tool, R.id.tv_qxdm_log_status));
        tool.onStart(); // the user comes back to the screen while the start waits for the daemon
        assertEquals("1", prop("persist.asus.qxdmlog.enable"));
        assertEquals("wait...", text(tool, R.id.tv_qxdm_log_status));
        // Message value 1 is the daemon's report that logging runs; below, value 7 moves the
        // screen back to Stopped.
        SystemPropertyHelper.set("persist.asus.qxdmlog.message", "1");
        await(() -> text(tool, R.id.tv_qxdm_log_status).equals("Logging..."));
        assertFalse(enabled(tool, R.id.b_qxdm_start_log));
        assertFalse(enabled(tool, R.id.cb_enable_nrt_mode));
        assertTrue(enabled(tool, R.id.b_qxdm_stop_log));

        tool.findViewById(R.id.b_qxdm_stop_log).performClick();
        assertEquals("0", prop("persist.asus.qxdmlog.enable"));
        SystemPropertyHelper.set("persist.asus.qxdmlog.message", "7");
        await(() -> text(tool, R.id.tv_qxdm_log_status).equals("Stopped."));
        assertTrue(enabled(tool, R.id.b_qxdm_start_log));
        assertFalse(enabled(tool, R.id.b_qxdm_stop_log));
    }

    @Test
    public void filterListPrefersThePropertyThenDiagCfgThenTheFirst() throws IOException {
        // Four files, of which three count: .cfg matches regardless of case and notes.txt is left
        // out.
        for (String name : new String[] {"A.cfg", "Diag.cfg", "B.CFG", "notes.txt"}) {
            write(DIAG_LOGS + "/" + name, "");
        }
        SystemPropertyHelper.set("persist.asus.qxdmlog.filter", DIAG_LOGS + "/B.CFG");
        QXDMLogTool tool = openModemLog();
        assertEquals(3, ((Spinner) tool.findViewById(R.id.sp_qxdm_filter)).getCount());
        assertEquals(DIAG_LOGS + "/B.CFG", selectedFilter(tool));

        // When the property names a missing file, Diag.cfg is chosen and written back to the
        // property after the looper runs.
        SystemPropertyHelper.set("persist.asus.qxdmlog.filter", DIAG_LOGS + "/gone.cfg");
        tool = openModemLog();
        assertEquals(DIAG_CFG, selectedFilter(tool));
        ShadowLooper.idleMainLooper();
        assertEquals(DIAG_CFG, prop("persist.asus.qxdmlog.filter"));

        // Without Diag.cfg, the first listed filter is chosen and written back.
        new File(DIAG_CFG).delete();
        SystemPropertyHelper.set("persist.asus.qxdmlog.filter", DIAG_LOGS + "/gone.cfg");
        tool = openModemLog();
        Spinner spinner = tool.findViewById(R.id.sp_qxdm_filter);
        assertEquals(0, spinner.getSelectedItemPosition());
        ShadowLooper.idleMainLooper();
        assertEquals(spinner.getItemAtPosition(0), prop("persist.asus.qxdmlog.filter"));
    }

    @Test
    public void missingFilterFilesOrEmptyFilterPropertyCloseTheScreen() throws IOException {
        // No filter files exist yet, so the screen must announce it will close, and closes on
        // confirm.
        SystemPropertyHelper.set("persist.asus.qxdmlog.filter", DIAG_CFG);
        QXDMLogTool tool = openModemLog();
        assertEquals("Filter doesn't exist, modem log tool will be closed!", message(alert()));
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(tool.isFinishing());

        write(DIAG_CFG, "");
        // An empty filter property with the arm64 ABI must produce the error alert, which closes
        // the screen.
        SystemPropertyHelper.set("persist.asus.qxdmlog.filter", "");
        SystemPropertyHelper.set("ro.product.cpu.abi", "arm64-v8a");
        tool = openModemLog();
        awaitAlert("Modem log error");
        assertEquals("err : filter path is empty", message(alert()));
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(tool.isFinishing());
    }

    @Test
    public void modemLogStatusStorageAndCheckboxes() throws IOException {
        write(DIAG_CFG, "");
        SystemPropertyHelper.set("persist.asus.qxdmlog.filter", DIAG_CFG);
        SystemPropertyHelper.set("persist.asus.qxdmlog.enable", "1");
        SystemPropertyHelper.set("persist.asus.qxdmlog.message", "1");
        QXDMLogTool tool = openModemLog();
        assertEquals("Logging...", text(tool, R.id.tv_qxdm_log_status));
        assertFalse(enabled(tool, R.id.b_qxdm_start_log));
        // Message 6 at open shows the watch-directory error and resets the enable flag to 0.
        SystemPropertyHelper.set("persist.asus.qxdmlog.message", "6");
        tool = openModemLog();
        assertEquals("err : Read WatchDirectory failure", text(tool, R.id.tv_qxdm_log_status));
        assertEquals("0", prop("persist.asus.qxdmlog.enable"));

        storage(849);
        tool.findViewById(R.id.b_qxdm_start_log).performClick();
        // 849 MB is refused, and the free size appears in the dialog title.
        assertEquals("Insufficient space!! (849MB)", title(alert()));
        storage(900);
        tool.findViewById(R.id.b_qxdm_start_log).performClick();
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        SystemPropertyHelper.set("persist.asus.qxdmlog.message", "3");
        // Copied because tool is reassigned above and the lambda needs an effectively final
        // variable.
        QXDMLogTool started = tool;
        await(() -> text(started, R.id.tv_qxdm_log_status).equals("err : Read Diag.cfg failure"));
        assertEquals("0", prop("persist.asus.qxdmlog.enable"));

        SystemPropertyHelper.set("persist.asus.qxdmlog.sd1mmc0", "1");
        tool.findViewById(R.id.et_qxdm_log_dir).performClick();
        // With sd1mmc0 set, the folder picker offers a single choice; picking it clears the flag
        // and switches the path to internal storage.
        assertEquals(1, shadowOf(alert()).getItems().length);
        shadowOf(alert()).clickOnItem(0);
        assertEquals("0", prop("persist.asus.qxdmlog.sd1mmc0"));
        assertEquals("/data/media/diag_logs/QXDM_logs", text(tool, R.id.tv_qxdm_logpath));
        assertEquals("Internal EMMC - Default", text(tool, R.id.et_qxdm_log_dir));

        tool.findViewById(R.id.cb_enable_nrt_mode).performClick();
        tool.findViewById(R.id.cb_enable_audio_log).performClick();
        assertEquals("1", prop("persist.asus.qxdmlog.RL0NRL1"));
        assertEquals("1", prop("persist.asus.audio.logging"));
        // After the two checkboxes are clicked, their properties must be "1" and the filter
        // spinner disabled.
        assertFalse(enabled(tool, R.id.sp_qxdm_filter));
    }

    static GPSSetting startGps() {
        Intent intent = new Intent().setClassName("com.teltario.logtool", GPSSetting.class.getName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // The activity must be exported, since it is started by class name from outside the main
        // screen.
        assertTrue(info.activityInfo.exported);
        GPSSetting gps = Robolectric.buildActivity(GPSSetting.class, intent).setup().get();
        // Runs work that setup posted, such as selection callbacks, before the test reads the
        // screen.
        ShadowLooper.idleMainLooper();
        return gps;
    }

    static int server(GPSSetting gps) {
        return ((RadioGroup) gps.findViewById(R.id.rg_gps_server_select)).getCheckedRadioButtonId();
    }

    @Test
    public void gpsApplyWritesTheSettingsAndTheChosenConfiguration() throws IOException {
        write("etc/gps.xml", "<gps/>");
        write("etc/gps_spirent.xml", "<gps/>");
        GPSSetting gps = startGps();
        ((Spinner) gps.findViewById(R.id.sp_gps_config_file)).setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals(gps.getString(R.string.gps_config_explanation_1), text(gps, R.id.tv_gps_config_explanation));
        assertEquals(View.GONE, gps.findViewById(R.id.ll_server_setting).getVisibility());
        ((Spinner) gps.findViewById(R.id.sp_gps_config_file)).setSelection(0);
        ShadowLooper.idleMainLooper();
        gps.findViewById(R.id.cb_gps_logging).performClick();
        gps.findViewById(R.id.rb_gps_supl_server_google).performClick();
        // Apply writes logging, LTO block, SUPL host and port properties and tells the user a
        // reboot is needed.
        gps.findViewById(R.id.b_agps_server_setting_apply).performClick();
        assertEquals("true", prop("persist.gps.LogEnabled"));
        assertEquals("0", prop("persist.asus.agps.block_lto"));
        assertEquals("supl.google.com", prop("persist.asus.agps.suplhost"));
        assertEquals("7275", prop("persist.asus.agps.suplport"));
        assertEquals("The setting will take effect after reboot the system.", message(alert()));

        ((Spinner) gps.findViewById(R.id.sp_gps_config_file)).setSelection(2);
        ShadowLooper.idleMainLooper();
        // Default, with entry 2 chosen, must uncheck logging and clear the SUPL host. The spirent
        // flag arrives later, hence await.
        gps.findViewById(R.id.b_agps_server_setting_default).performClick();
        assertFalse(checked(gps, R.id.cb_gps_logging));
        assertEquals("", prop("persist.asus.agps.suplhost"));
        await(() -> "1".equals(prop("persist.asus.agps.spirent")));
    }

    @Test
    public void gpsServerChoiceAndConfigStateChecks() throws IOException {
        SystemPropertyHelper.set("persist.asus.agps.suplhost", "supl.google.com");
        SystemPropertyHelper.set("persist.asus.agps.suplport", "7275");
        // A stored host and port matching the Google server select the Google button.
        assertEquals(R.id.rb_gps_supl_server_google, server(startGps()));

        // An empty port makes the same host count as a manual entry, and the stored flags check
        // their boxes.
        SystemPropertyHelper.set("persist.asus.agps.suplport", "");
        SystemPropertyHelper.set("persist.gps.LogEnabled", "true");
        SystemPropertyHelper.set("persist.asus.agps.block_lto", "1");
        GPSSetting gps = startGps();
        assertEquals(R.id.rb_gps_supl_server_manual, server(gps));
        assertTrue(checked(gps, R.id.cb_gps_logging));
        assertTrue(checked(gps, R.id.cb_gps_xtra_disable));
        assertEquals("supl.google.com", ((EditText) gps.findViewById(R.id.et_supl_host)).getText().toString());
        assertEquals(View.VISIBLE, gps.findViewById(R.id.et_supl_port).getVisibility());
        gps.findViewById(R.id.rb_gps_supl_server_default).performClick();
        assertEquals(View.GONE, gps.findViewById(R.id.et_supl_port).getVisibility());
        // Switching to the default server hides the port field and raises no dialog.
        assertNull(alert());

        // This gps.xml content makes setup of the Default entry fail on start; entry 5 fails the
        // same way.
        write("etc/gps.xml", "<gps server=\"www.spirent-lcs.com\"/>");
        gps = startGps();
        assertEquals("Setup Default configuration setting failed.", message(alert()));
        ((Spinner) gps.findViewById(R.id.sp_gps_config_file)).setSelection(5);
        ShadowLooper.idleMainLooper();
        assertEquals("Setup R&S Platform configuration setting failed.", message(alert()));
        // Cleared so that the await below sees a fresh write of "0" after Apply with entry 3.
        SystemPropertyHelper.set("persist.asus.agps.spirent", "");
        ((Spinner) gps.findViewById(R.id.sp_gps_config_file)).setSelection(3);
        ShadowLooper.idleMainLooper();
        gps.findViewById(R.id.b_agps_server_setting_apply).performClick();
        await(() -> "0".equals(prop("persist.asus.agps.spirent")));
    }
}
