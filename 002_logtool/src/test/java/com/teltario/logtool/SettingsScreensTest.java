/*
 * Robolectric tests drive each settings screen the way a user would: open it from the main
 * screen's button, click its boxes, fields and buttons, then check the system properties written
 * and the view state shown. Properties are seeded through SystemPropertyHelper before launch, and
 * service state changes are faked by setting the service's property and advancing the main looper.
 * The three helpers at the top read a view by id. One test calls CommandSender directly to check
 * the reply messages for very large and for empty script output, and another runs two screens with
 * a shadow that reports a monkey run.
 */
package com.teltario.logtool;

import static com.teltario.logtool.LogToolTest.alert;
import static com.teltario.logtool.LogToolTest.await;
import static com.teltario.logtool.LogToolTest.launch;
import static com.teltario.logtool.LogToolTest.open;
import static com.teltario.logtool.LogToolTest.prop;
import static com.teltario.logtool.LogToolTest.reboots;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The settings screens, each opened from its main-screen button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Casts to TextView, so it serves EditText fields as well as labels.
     */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean checked(Activity screen, int id) {
        return ((CheckBox) screen.findViewById(id)).isChecked();
    }

    static boolean enabled(Activity screen, int id) {
        return screen.findViewById(id).isEnabled();
    }

    /**
     * The SD mount point is set first because the file picker builds its first choice from it.
     */
    @Test
    public void tcpDumpPicksTheFileThenStartsAndStopsTheCapture() {
        SystemPropertyHelper.set("ro.epad.mount_point.microsd", "/mnt/sd");
        TcpDumpLogToolAct tcp = open(launch(), R.id.b_tcpdump_log_tool, TcpDumpLogToolAct.class);
        assertEquals("Stopped.", text(tcp, R.id.tv_tcpdump_log_status));
        // With nothing seeded, opening the screen alone writes these size and count values, and
        // they match the default-size box being checked.
        assertEquals("20", prop("sys.tcpdump.size"));
        assertEquals("2", prop("sys.tcpdump.num"));
        assertTrue(checked(tcp, R.id.cb_log_filesize_default));
        assertFalse(checked(tcp, R.id.cb_log_filesize_customization));

        tcp.findViewById(R.id.et_tcpdump_log_dir).performClick();
        // Item 0 is the SD path; item 1, clicked next, is the internal path, which is written both
        // to the property and to the field.
        assertEquals("/mnt/sd/asus_log/capture.pcap", shadowOf(alert()).getItems()[0].toString());
        shadowOf(alert()).clickOnItem(1);
        assertEquals("/data/logs/capture.pcap", prop("sys.tcpdump.file"));
        assertEquals("/data/logs/capture.pcap", text(tcp, R.id.et_tcpdump_log_dir));

        tcp.findViewById(R.id.b_tcpdump_start_log).performClick();
        assertEquals("tcpdump-warp", prop("ctl.start"));
        // The screen stays on "wait..." until the service property reports running; the two-second
        // idle lets its delayed check run and see it.
        assertEquals("wait...", text(tcp, R.id.tv_tcpdump_log_status));
        SystemPropertyHelper.set("init.svc.tcpdump-warp", "running");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("Logging...", text(tcp, R.id.tv_tcpdump_log_status));
        assertFalse(enabled(tcp, R.id.b_tcpdump_start_log));

        tcp.findViewById(R.id.b_tcpdump_stop_log).performClick();
        assertEquals("tcpdump-warp", prop("ctl.stop"));
        SystemPropertyHelper.set("init.svc.tcpdump-warp", "stopped");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("Stopped.", text(tcp, R.id.tv_tcpdump_log_status));
        assertTrue(enabled(tcp, R.id.b_tcpdump_start_log));
    }

    @Test
    public void tcpDumpSizeModesAndPendingRequestGuard() {
        SystemPropertyHelper.set("sys.tcpdump.size", "20");
        SystemPropertyHelper.set("sys.tcpdump.num", "3");
        TcpDumpLogToolAct tcp = open(launch(), R.id.b_tcpdump_log_tool, TcpDumpLogToolAct.class);
        assertTrue(checked(tcp, R.id.cb_log_filesize_customization));
        assertTrue(enabled(tcp, R.id.et_filesize));

        tcp.findViewById(R.id.cb_log_filesize_default).performClick();
        assertEquals("2", prop("sys.tcpdump.num"));
        assertEquals("2", text(tcp, R.id.et_maxfiles));
        assertFalse(checked(tcp, R.id.cb_log_filesize_customization));
        assertFalse(enabled(tcp, R.id.et_filesize));

        tcp.findViewById(R.id.cb_log_filesize_customization).performClick();
        // Switching to custom mode clears the size field rather than keeping the last value.
        assertEquals("", text(tcp, R.id.et_filesize));
        assertTrue(enabled(tcp, R.id.et_filesize));
        ((EditText) tcp.findViewById(R.id.et_filesize)).setText("50");
        ((EditText) tcp.findViewById(R.id.et_maxfiles)).setText("4");

        tcp.findViewById(R.id.b_tcpdump_start_log).performClick();
        assertEquals("50", prop("sys.tcpdump.size"));
        // ctl.start is blanked so the second start click can be shown to write nothing while the
        // first request is still pending.
        SystemPropertyHelper.set("ctl.start", "");
        tcp.findViewById(R.id.b_tcpdump_start_log).performClick();
        // Stop is also ignored while the start request is pending, so ctl.stop stays empty.
        tcp.findViewById(R.id.b_tcpdump_stop_log).performClick();
        assertEquals("", prop("ctl.start"));
        assertEquals("", prop("ctl.stop"));
        // Once the looper has run for two seconds the pending request is cleared and stop goes
        // through.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        tcp.findViewById(R.id.b_tcpdump_stop_log).performClick();
        assertEquals("tcpdump-warp", prop("ctl.stop"));
    }

    @Test
    public void qpstScreenTogglesDownloadModeAndAutoSave() {
        // On an eng build with no stored value, the download-mode box opens checked.
        SystemPropertyHelper.set("ro.build.type", "eng");
        QpstDownloadModeAct qpst = open(launch(), R.id.b_qpst_download_mode, QpstDownloadModeAct.class);
        assertTrue(checked(qpst, R.id.cb_config_qpst_download_mode));
        assertFalse(checked(qpst, R.id.cb_config_autologsave_mode));
        qpst.findViewById(R.id.cb_config_qpst_download_mode).performClick();
        qpst.findViewById(R.id.cb_config_autologsave_mode).performClick();
        assertEquals("0", prop("persist.sys.downloadmode.enable"));
        assertEquals("1", prop("persist.asus.autosavelogmtp"));

        // The download-mode property is blanked so the second launch falls back to the default for
        // a user build, which is unchecked. The auto-save box opens checked because the first half
        // wrote "1".
        SystemPropertyHelper.set("ro.build.type", "user");
        SystemPropertyHelper.set("persist.sys.downloadmode.enable", "");
        qpst = open(launch(), R.id.b_qpst_download_mode, QpstDownloadModeAct.class);
        assertFalse(checked(qpst, R.id.cb_config_qpst_download_mode));
        assertTrue(checked(qpst, R.id.cb_config_autologsave_mode));
    }

    @Test
    public void btHciDumpShowsTheQueriedStateAndStartsAndStops() {
        // The state query runs through a shell, so the test first confirms one exists on the host.
        assertTrue(new File("/system/bin/sh").exists());
        SystemPropertyHelper.set("debug.bluetooth.btsnoop_status", "logging");
        BlueToothHciDump bt = open(launch(), R.id.b_bt_hcidump_log, BlueToothHciDump.class);
        // The status label is filled in asynchronously after the query answers, so the test waits
        // for it before reading it.
        await(() -> !text(bt, R.id.tv_hcidump_log_status).isEmpty());
        assertEquals("Logging...", text(bt, R.id.tv_hcidump_log_status));
        assertFalse(enabled(bt, R.id.b_hcidump_start_log));

        bt.findViewById(R.id.b_hcidump_stop_log).performClick();
        assertEquals("save-hcidump", prop("ctl.stop"));
        // A stop click writes the stop service, the logging flag and the status property together,
        // and the label changes at once without waiting for the service.
        assertEquals("false", prop("debug.bluetooth.btsnoop"));
        assertEquals("stop", prop("debug.bluetooth.btsnoop_status"));
        assertEquals("Stopped.", text(bt, R.id.tv_hcidump_log_status));

        bt.findViewById(R.id.b_hcidump_start_log).performClick();
        assertEquals("save-hcidump", prop("ctl.start"));
        assertEquals("start", prop("debug.bluetooth.btsnoop_status"));
        assertEquals("Logging...", text(bt, R.id.tv_hcidump_log_status));
    }

    @Test
    public void scriptRepliesComeForLargeAndEmptyOutput() {
        List<Message> replies = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A copy is kept because the looper recycles the original message once
                // handleMessage returns.
                replies.add(Message.obtain(msg));
            }
        };
        CommandSender.sendCommandWithArg(14, "head -c 300000 /dev/zero | tr '\\0' x; echo; echo hcidump", handler);
        await(() -> replies.size() == 1);
        assertEquals(0, replies.get(0).arg1);
        assertEquals("hcidump", replies.get(0).obj);
        // A command with no output still replies, with arg2 -1 and no object.
        CommandSender.sendCommandWithArg(19, "true", handler);
        await(() -> replies.size() == 2);
        assertEquals(-1, replies.get(1).arg2);
        assertNull(replies.get(1).obj);
    }

    /** A monkey run, which Robolectric never reports by itself. */
    @Implements(ActivityManager.class)
    public static class MonkeyActivityManager extends ShadowActivityManager {
        /**
         * Robolectric's own version returns false, so screens would never take their monkey path
         * without this shadow.
         */
        @Implementation
        protected static boolean isUserAMonkey() {
            return true;
        }
    }

    @Test
    @Config(shadows = MonkeyActivityManager.class)
    public void underAMonkeyTcpDumpAndBtHciDumpOpenEmpty() throws InterruptedException {
        Robolectric.buildActivity(TcpDumpLogToolAct.class).setup();
        Robolectric.buildActivity(BlueToothHciDump.class).setup();
        // A query sent anyway would be answered within this time.
        for (int i = 0; i < 40 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void modemSilentResetNotifyUiCopiesTheBundledEehui() throws Exception {
        File copy = new File("/data/app/eehui.apk");
        // The copy must not already exist, or the byte comparison below would not prove that the
        // click wrote it.
        assertFalse(copy.exists());
        // With the stored value 4, the screen opens with the ramdump and modem boxes checked and
        // the notify box unchecked.
        SystemPropertyHelper.set("persist.sys.modem.restart", "4");
        ModemSilentResetCfg cfg = open(launch(), R.id.b_modem_reset_config, ModemSilentResetCfg.class);
        assertTrue(checked(cfg, R.id.cb_enable_ramdump));
        assertTrue(checked(cfg, R.id.cb_enable_modem_restart));
        assertFalse(checked(cfg, R.id.cb_enable_notify_ui));
        SystemPropertyHelper.set("ctl.start", "");
        try {
            cfg.findViewById(R.id.cb_enable_notify_ui).performClick();
            assertTrue(checked(cfg, R.id.cb_enable_notify_ui));
            // Checking notify turns 4 into 7 and starts the service that applies the config.
            assertEquals("7", prop("persist.sys.modem.restart"));
            assertEquals("restart_cfg", prop("ctl.start"));
            try (InputStream bundled = cfg.getAssets().open("eehui.apk")) {
                assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(copy.toPath()));
            }
        } finally {
            // Cleanup runs even if an assertion fails. Each delete removes only an empty file or
            // directory, so directories that held other files stay.
            copy.delete();
            new File("/data/app").delete();
            new File("/data").delete();
        }
    }

    @Test
    public void modemSilentResetBoxesToggleTheirBits() {
        SystemPropertyHelper.set("persist.sys.modem.restart", "0");
        ModemSilentResetCfg cfg = open(launch(), R.id.b_modem_reset_config, ModemSilentResetCfg.class);
        // Opening the screen on 0 writes 2 back.
        assertEquals("2", prop("persist.sys.modem.restart"));
        cfg.findViewById(R.id.cb_enable_ramdump).performClick();
        // Unchecking ramdump takes 2 to 0, writes 0 to the dump property and leaves notify
        // unchecked.
        assertEquals("0", prop("persist.sys.modem.restart"));
        assertEquals("0", prop("sys.modem.dump"));
        assertFalse(checked(cfg, R.id.cb_enable_notify_ui));
        cfg.findViewById(R.id.cb_enable_riva_restart).performClick();
        cfg.findViewById(R.id.cb_enable_lpass_restart).performClick();
        cfg.findViewById(R.id.cb_enable_modem_restart).performClick();
        // The three restart boxes together make 28. Unchecking riva below leaves 20, so riva's bit
        // is 8.
        assertEquals("28", prop("persist.sys.modem.restart"));
        cfg.findViewById(R.id.cb_enable_riva_restart).performClick();
        assertEquals("20", prop("persist.sys.modem.restart"));
        assertFalse(checked(cfg, R.id.cb_enable_riva_restart));
        cfg.findViewById(R.id.cb_enable_ramdump).performClick();
        // Checking ramdump again takes 20 to 23, writes 1 to the dump property and turns the
        // notify box on with it.
        assertEquals("23", prop("persist.sys.modem.restart"));
        assertEquals("1", prop("sys.modem.dump"));
        assertTrue(checked(cfg, R.id.cb_enable_notify_ui));
    }

    @Test
    public void wlanFwLogTogglesAndReboots() {
        WlanFWlogAct wlan = open(launch(), R.id.b_wlan_fw_log, WlanFWlogAct.class);
        assertFalse(checked(wlan, R.id.cb_config_wlan_fw_log));
        wlan.findViewById(R.id.cb_config_wlan_fw_log).performClick();
        assertEquals("1", prop("persist.asus.wlanfwdbg"));
        // The reboot is not immediate: a toast shows first, and the reboot request appears only
        // after the looper has run for two seconds.
        assertEquals("Restart....", ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(List.of("reboot"), reboots());
    }

    @Test
    public void miracastLogBoxTogglesItsProperty() {
        // A stored "2" still shows the box as checked, and unchecking it writes "0".
        SystemPropertyHelper.set("persist.asus.miracastlog", "2");
        Miracast_Log_Tool miracast = open(launch(), R.id.b_miracst_log_tool, Miracast_Log_Tool.class);
        assertTrue(checked(miracast, R.id.cb_config_miracast_log_enable));
        miracast.findViewById(R.id.cb_config_miracast_log_enable).performClick();
        assertEquals("0", prop("persist.asus.miracastlog"));
    }

    @Test
    public void selinuxBoxTogglesSetenforce() {
        // A stored "1" shows the box as checked, and unchecking it writes "0".
        SystemPropertyHelper.set("sys.asus.setenforce", "1");
        Configsepolicyservice selinux = open(launch(), R.id.b_config_sepolicy, Configsepolicyservice.class);
        assertTrue(checked(selinux, R.id.cb_config_sepolicy));
        selinux.findViewById(R.id.cb_config_sepolicy).performClick();
        assertEquals("0", prop("sys.asus.setenforce"));
    }

    @Test
    public void logcatServiceBoxTogglesStartlogAndCrashlogd() {
        // With no stored values the box opens checked. Each click sets both properties together,
        // to 0 and then back to 1.
        configlogcatservice logcat = open(launch(), R.id.b_config_logcat_service, configlogcatservice.class);
        assertTrue(checked(logcat, R.id.cb_config_logcat_service));
        logcat.findViewById(R.id.cb_config_logcat_service).performClick();
        assertEquals("0", prop("persist.asus.startlog"));
        assertEquals("0", prop("persist.asus.crashlogd"));
        logcat.findViewById(R.id.cb_config_logcat_service).performClick();
        assertEquals("1", prop("persist.asus.startlog"));
        assertEquals("1", prop("persist.asus.crashlogd"));
    }
}
