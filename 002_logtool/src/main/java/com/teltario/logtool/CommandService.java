/*
 * Runs log-collection work off the UI thread and reports each outcome to the Handler given at
 * construction. startScript runs a shell command on a new thread through runScript. runScript
 * guards the command with a WatchDog, collects stdout and stderr, and turns the output into a
 * reply string chosen by the script id. startSettingSystemProperty runs runSettingSystemProperty
 * on a new thread, which sets system properties to start init services or checks, then polls
 * properties until they report completion. Replies are Messages whose what is the id passed in,
 * arg1 a result code, arg2 -1 and obj a text or null; since each call gets its own thread, runs
 * can overlap and replies can arrive in any order.
 */
package com.teltario.logtool;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class CommandService {

    /**
     * Receives every reply; obtainMessage and sendMessage are called on worker threads, and the
     * Handler delivers the messages on the thread of its own Looper.
     */
    private final Handler handler;
    /**
     * Set from the activity's static getAppContext at the start of cases 1, 18 and 31, and used
     * only to read the property_table preferences and string resources.
     */
    private Context context;

    public CommandService(Handler _handler) {
        handler = _handler;
    }

    /**
     * Reads stdout to its end, logging each line, and keeps the text after the fixed prefix on the
     * last line that starts with it; for example a line ending in save_log/run7 gives run7. With
     * no such line, or if reading fails before any match, the placeholder text is returned, so the
     * result is never null.
     */
    private String getSaveLogDirName(BufferedReader bufferedReader) {
        String dirName = "get no log directory name.";
        String rs;
        try {
            while (true) {
                rs = bufferedReader.readLine();
                if (rs == null)
                    break;
                Log.d("LogTool CommandService", rs);
                if (rs.startsWith("Create log directory: /sdcard/logs/save_log/")) {
                    dirName = rs.substring(("Create log directory: /sdcard/logs/save_log/").length());
                }
            }
        } catch (IOException e) {
            Log.d("LogTool CommandService", "getSaveLogDirName exception!");
            e.printStackTrace();
        }

        Log.d("LogTool CommandService", "Save log directory name: " + dirName);
        return dirName;
    }

    /**
     * Handles one command id on the calling worker thread and sends one reply per call, unless an
     * exception escapes to the outer catch. Ids 1, 11 and 18 block until the service reports
     * stopped, ids 28 and 29 block until a check resets its flag, id 31 blocks about 22 s at most,
     * and id 30 and unknown ids reply at once.
     */
    private void runSettingSystemProperty(int _cmd) {
        Log.d("LogTool CommandService", "runSettingSystemProperty-> ");

        // arg1 of the reply: stays 1 for the service, link and fifo cases, is set to 0 for id 30
        // and unknown ids, to -2 when id 31 finds no filter path, and to check for id 31
        // otherwise.
        int retResult = 1;
        String retResultString = null;
        // Used only by id 31; becomes 1 when the message property turns non-zero.
        int check = 0;
        try {
            Message msg = null;

            switch (_cmd) {
                case 1: // savelog service
                    context = AsusLogToolActivity.getAppContext();
                    // The state property to poll is looked up by name in the property_table
                    // preferences under a key held in a string resource, so the polled name comes
                    // from whatever filled that table.
                    String property_saveLog = context.getSharedPreferences("property_table", Context.MODE_PRIVATE).
                            getString(context.getResources().getString(R.string.property_savelog), "");
                    Log.d("LogTool CommandService", "Property : init.svc.savelog : " + property_saveLog);


                    // Setting ctl.start asks init to start the named service. Completion is
                    // detected by polling the service state property every 2000 ms until it reads
                    // "stopped". The loop has no round limit, so the message is sent only after
                    // that value appears. As for savelogmtp, the first poll waits one interval, so
                    // a "stopped" value left from an earlier run does not end the wait at once.
                    SystemPropertyHelper.set("ctl.start", "savelog");
                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {
                        Log.e("LogTool CommandService", "Exception: " + e.getMessage());
                    }

                    while (true) {
                        String initSvcResult = SystemPropertyHelper.getWithDefault(property_saveLog, "");
                        if (initSvcResult != null && initSvcResult.equals("stopped")) {
                            Log.d("LogTool CommandService", "savelog successed!! ");
                            retResultString = "savelog successed. Thank you !!";
                            break;
                        }
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            Log.e("LogTool CommandService", "Exception: " + e.getMessage());
                        }
                    }

                    // Sent only after the loop has seen stopped; arg1 is still 1.
                    msg = handler.obtainMessage(_cmd, retResult, -1, retResultString);
                    handler.sendMessage(msg);
                    break;

                // This case uses the fixed name init.svc.saveramdump instead of a name from the
                // preferences table, and waits one interval before the first poll like savelog.
                case 11: // saveramdump service
                    SystemPropertyHelper.set("ctl.start", "saveramdump");
                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {
                        Log.e("LogTool CommandService", "Exception: " + e.getMessage());
                    }

                    while (true) {
                        String initSvcResult = SystemPropertyHelper.getWithDefault("init.svc.saveramdump", "");
                        if (initSvcResult != null && initSvcResult.equals("stopped")) {
                            Log.d("LogTool CommandService", "savelog successed!! ");
                            retResultString = "savelog successed. Thank you !!";
                            break;
                        }
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            Log.e("LogTool CommandService", "Exception: " + e.getMessage());
                        }
                    }

                    msg = handler.obtainMessage(_cmd, retResult, -1, retResultString);
                    handler.sendMessage(msg);
                    break;

                case 18: // savelogmtp service
                    context = AsusLogToolActivity.getAppContext();

                    // Same lookup as for savelog, with its own resource key.
                    String property_savelogmtp = context.getSharedPreferences("property_table", Context.MODE_PRIVATE).
                            getString(context.getResources().getString(R.string.property_savelogmtp), "");
                    Log.d("LogTool CommandService", "Property : init.svc.savelogmtp : " + property_savelogmtp);


                    // Waits one interval before the first poll, so a "stopped" value left from an
                    // earlier run does not end the wait at once.
                    SystemPropertyHelper.set("ctl.start", "savelogmtp");
                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {
                        Log.e("LogTool CommandService", "Exception: " + e.getMessage());
                    }

                    while (true) {
                        String initSvcResult = SystemPropertyHelper.getWithDefault(property_savelogmtp, "");
                        if (initSvcResult != null && initSvcResult.equals("stopped")) {
                            Log.d("LogTool CommandService", "savelog successed!! ");
                            retResultString = "savelog successed. Thank you !!";
                            break;
                        }
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            Log.e("LogTool CommandService", "Exception: " + e.getMessage());
                        }
                    }

                    msg = handler.obtainMessage(_cmd, retResult, -1, retResultString);
                    handler.sendMessage(msg);
                    break;
                // Fire-and-forget: ctl.start is set and the reply goes out at once with arg1 0,
                // without waiting for the service to finish.
                case 30: // alpha user setting
                    SystemPropertyHelper.set("ctl.start", "alpha_user_setting");
                    Log.d("LogTool CommandService", "Execute ALPHA_USER_START_TEST_CMD");
                    retResult = 0;
                    retResultString = "savelog successed. Thank you !!";
                    msg = handler.obtainMessage(_cmd, retResult, -1, retResultString);
                    handler.sendMessage(msg);
                    break;

                case 28: // link check
                    // The loop below treats a later 0 in the same flag as completion and has no
                    // round limit, so the thread waits as long as the flag stays at 1.
                    SystemPropertyHelper.set("sys.link_check.enable", "1");
                    // poll until the check resets the property to "0"
                    while (true) {
                        String strRet = SystemPropertyHelper.getWithDefault("sys.link_check.enable", "");
                        if (strRet != null && strRet.equals("0")) {
                            Log.d("LogTool CommandService", "check padstation link successed!! ");
                            // The reply text carries the value of sys.mydp.linkerr, read once
                            // after the flag returns to 0.
                            retResultString = "Check link error after 60 sec : " + SystemPropertyHelper.getWithDefault("sys.mydp.linkerr", "");
                            break;
                        }
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            Log.e("LogTool CommandService", "Exception: " + e.getMessage());
                        }
                    }
                    msg = handler.obtainMessage(_cmd, retResult, -1, retResultString);
                    handler.sendMessage(msg);
                    break;
                case 29: // fifo check
                    // Same handshake as the link check, using the fifo flag and reporting
                    // sys.mydp.fifoerr.
                    SystemPropertyHelper.set("sys.fifo_check.enable", "1");
                    while (true) {
                        String strRet = SystemPropertyHelper.getWithDefault("sys.fifo_check.enable", "");
                        if (strRet != null && strRet.equals("0")) {
                            Log.d("LogTool CommandService", "check padstation fifo successed!! ");
                            retResultString = "Check link error after 60 sec : " + SystemPropertyHelper.getWithDefault("sys.mydp.fifoerr", "");
                            break;
                        }
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            Log.e("LogTool CommandService", "Exception: " + e.getMessage());
                        }
                    }
                    msg = handler.obtainMessage(_cmd, retResult, -1, retResultString);
                    handler.sendMessage(msg);
                    break;
                case 31: // QXDM setup

                    // Four property names are read from the preferences: the filter path property,
                    // the storage choice, the message flag and the enable flag.
                    context = AsusLogToolActivity.getAppContext();

                    // get property for filter
                    String property_qxdmlog_filter = context.getSharedPreferences("property_table", Context.MODE_PRIVATE).
                            getString(context.getResources().getString(R.string.property_qxdmlog_filter), "");
                    Log.d("LogTool CommandService", "Property : persist.asus.qxdmlog.filter : " + property_qxdmlog_filter);

                    // get property for sd card
                    String property_qxdmlog_sd1mmc0 = context.getSharedPreferences("property_table", Context.MODE_PRIVATE).
                            getString(context.getResources().getString(R.string.property_qxdmlog_sd1mmc0), "");
                    Log.d("LogTool CommandService", "Property : persist.asus.qxdmlog.sd1mmc0 : " + property_qxdmlog_sd1mmc0);

                    // get property for message
                    String property_qxdmlog_message = context.getSharedPreferences("property_table", Context.MODE_PRIVATE).
                            getString(context.getResources().getString(R.string.property_qxdmlog_message), "");
                    Log.d("LogTool CommandService", "Property : persist.asus.qxdmlog.message : " + property_qxdmlog_message);

                    // get property for enable
                    String property_qxdmlog_enable = context.getSharedPreferences("property_table", Context.MODE_PRIVATE).
                            getString(context.getResources().getString(R.string.property_qxdmlog_enable), "");
                    Log.d("LogTool CommandService", "Property : persist.asus.qxdmlog.enable : " + property_qxdmlog_enable);

                    // check abi if it is not x86
                    String cpu_abi = SystemPropertyHelper.getWithDefault("ro.product.cpu.abi", "");
                    // The filter check runs only when the ABI is known and is not x86; on x86, or
                    // when the ABI reads empty, setup goes ahead without a filter path.
                    if (!cpu_abi.isEmpty() && !cpu_abi.equals("x86")) {
                        String path_filter_filename = SystemPropertyHelper.getWithDefault(property_qxdmlog_filter, "");

                        // Without a filter path the case replies with arg1 -2; this break leaves
                        // the switch and skips the modem wait.
                        if (path_filter_filename.isEmpty() || path_filter_filename.equals("")) {
                            Log.i("LogTool CommandService", "Filter path is empty, pop up error message");
                            retResult = -2;
                            retResultString = "err : filter path is empty";
                            msg = handler.obtainMessage(_cmd, retResult, -1, retResultString);
                            handler.sendMessage(msg);
                            break;
                        }
                    }

                    try {
                        Log.d("LogTool CommandService", "Waiting for config UTS(modem) status");

                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            Log.e("LogTool CommandService", "Exception: " + e.getMessage());
                        }

                        SystemPropertyHelper.getWithDefault(property_qxdmlog_sd1mmc0, "0");
                        // The message flag is cleared before enable is set to 1, so the loop below
                        // can only see a non-zero value written after this request.
                        SystemPropertyHelper.set(property_qxdmlog_message, "0");
                        SystemPropertyHelper.set(property_qxdmlog_enable, "1");

                        // wait up to 10 rounds for the message property to change
                        int cntMessage = 0;
                        // Waits at most 10 rounds of 2000 ms (about 20 s, plus the 2 s wait
                        // above). "check" becomes 1 only if the property changed by then.
                        while (SystemPropertyHelper.getInt(property_qxdmlog_message, 0) == 0 && cntMessage < 10) {
                            cntMessage++;

                            try {
                                Thread.sleep(2000);
                            } catch (Exception e) {
                                Log.e("LogTool CommandService", "Exception: " + e.getMessage());
                            }
                        }
                        if (SystemPropertyHelper.getInt(property_qxdmlog_message, 0) != 0) {
                            check = 1;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    String qxdm_config_command_msg = null;
                    if (check == 1)
                        qxdm_config_command_msg = "Configuration complete!";
                    else
                        qxdm_config_command_msg = "Modem enable fails, please exit and try again";
                    // arg1 is 1 when the modem answered, and 0 when it did not or an exception
                    // escaped the block.
                    retResult = check;

                    msg = handler.obtainMessage(_cmd, retResult, -1,
                            qxdm_config_command_msg);
                    handler.sendMessage(msg);
                    break;

                // Ids without a case get an immediate reply with arg1 0 and no text, so the caller
                // still learns the command ended.
                default:
                    Log.d("LogTool CommandService", "Do not need to return anything.");
                    retResult = 0;
                    msg = handler.obtainMessage(_cmd, retResult, -1, null);
                    handler.sendMessage(msg);
                    break;
            }

        } catch (Exception e) {
            // An exception escaping any case is only logged here; no reply is sent for that
            // command.
            e.printStackTrace();
            Log.d("LogTool CommandService", "runSettingSystemProperty,Exception");
        }
    }

    /**
     * Runs the command through sh -c, so the string may hold pipes and redirections. It replies
     * once, after the process ends, with arg1 the exit code and obj a string taken from stdout for
     * the ids handled below, or null for the rest. An exception anywhere is logged and no reply is
     * sent.
     */
    private void runScript(int scriptId, String scriptCommand) {
        Log.d("LogTool CommandService", "run script-> " + scriptCommand);
        String cmdString[] = {"/system/bin/sh", "-c",
                scriptCommand};

        int retResult = 0;
        String retString = null;

        try {
            final Process process = Runtime.getRuntime().exec(cmdString);
            // Closing stdin at once gives the script end-of-file if it reads input, instead of
            // leaving it waiting.
            process.getOutputStream().close();
            /* 1) WatchDog */
            WatchDog watchDog = new WatchDog(process, this.handler, scriptId);
            watchDog.start();
            // Both outputs are read to their end and closed before waitFor, stderr on a thread of
            // its own, so a script that writes more than a pipe holds cannot block. The readers
            // then serve the kept text.
            FutureTask<String> stderrText = new FutureTask<String>(new Callable<String>() {
                public String call() throws IOException {
                    return readAll(process.getErrorStream());
                }
            });
            new Thread(stderrText).start();
            BufferedReader stdoutReader = new BufferedReader(new StringReader(readAll(process.getInputStream())));
            // get waits for the stderr thread, and a read failure there comes back wrapped in an
            // ExecutionException, which the outer catch logs.
            BufferedReader stderrReader = new BufferedReader(new StringReader(stderrText.get()));
            /* 3) waitFor */
            retResult = process.waitFor();
            Log.d("LogTool CommandService", "run script done! retResult: " + retResult);
            // Cancels the pending timeout now that the process has exited.
            watchDog.stop();

            switch (scriptId) {
                // Save-log script: the reply text is the directory name parsed from stdout, and
                // stderr is only logged. The reply is sent only after a further 10 s pause.
                case 1:
                    retString = getSaveLogDirName(stdoutReader);
                    showBufferedMsg(stderrReader);
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        Log.d("LogTool CommandService", "InterruptedException in handleMessage()");
                        e.printStackTrace();
                    }
                    break;

                case 19:
                    if (stdoutReader != null) {
                        // Empty output makes readLine return null, which is sent as the reply. The
                        // same holds for the other single-line cases.
                        retString = stdoutReader.readLine();
                        Log.d("LogTool CommandService", ", Get_SCALAR_VERSION_CMD RetStr: " + retString);
                    }
                    break;

                case 20:
                    if (stdoutReader != null) {
                        retString = stdoutReader.readLine();
                        Log.d("LogTool CommandService", ", SAVE_LOG_NOTE_CMD RetStr: " + retString);
                    }
                    break;

                case 25:
                    if (stdoutReader != null) {
                        retString = stdoutReader.readLine();
                        Log.d("LogTool CommandService", ", GET_TOUCH_FW_VERSION_CMD RetStr: " + retString);
                    }
                    break;
                // Scans stdout for the first line containing tcpdump and replies "tcpdump", or
                // "none" when no line matches, including on empty output.
                case 7:
                    if (stdoutReader != null) {
                        retString = "none";
                        String queryRet = null;
                        while (true) {
                            queryRet = stdoutReader.readLine();
                            if (null == queryRet)
                                break;
                            Log.d("LogTool CommandService", queryRet);
                            if (-1 != queryRet.indexOf("tcpdump")) {
                                Log.d("LogTool CommandService", "Has tcpdump process.");
                                retString = "tcpdump";
                                break;
                            }
                        }
                        Log.d("LogTool CommandService", ", QUERY_TCPDUMP_PROCESS_CMD RetStr: " + retString);
                    }
                    break;
                // Same scan as id 7, looking for diag_mdlog.
                case 10:
                    if (stdoutReader != null) {
                        retString = "none";
                        String queryRet = null;
                        while (true) {
                            queryRet = stdoutReader.readLine();
                            if (null == queryRet)
                                break;
                            Log.d("LogTool CommandService", queryRet);
                            if (-1 != queryRet.indexOf("diag_mdlog")) {
                                Log.d("LogTool CommandService", "Has diag_mdlog process.");
                                retString = "diag_mdlog";
                                break;
                            }
                        }
                        Log.d("LogTool CommandService", ", QUERY_QXDM_PROCESS_CMD RetStr: " + retString);
                    }
                    break;
                // Same scan as id 7, looking for hcidump.
                case 14:
                    if (stdoutReader != null) {
                        retString = "none";
                        String queryRet = null;
                        while (true) {
                            queryRet = stdoutReader.readLine();
                            if (null == queryRet)
                                break;
                            Log.d("LogTool CommandService", queryRet);
                            if (-1 != queryRet.indexOf("hcidump")) {
                                Log.d("LogTool CommandService", "Has hcidump process.");
                                retString = "hcidump";
                                break;
                            }
                        }
                        Log.d("LogTool CommandService", ", QUERY_HCIDUMP_PROCESS_CMD RetStr: " + retString);
                    }
                    break;

                case 17:
                    if (stdoutReader != null) {
                        retString = stdoutReader.readLine();
                        Log.d("LogTool CommandService", ", QUERY_RF_ANTENNA_STATUS_CMD RetStr: " + retString);
                    }
                    break;

                case 21:
                    if (stdoutReader != null) {
                        // Reads at most 12 chars, and read may return fewer; only those are kept.
                        // The first newline becomes '>'. For example, "1.2.3\n" gives "1.2.3>"
                        // before the prompt text.
                        char[] buf = new char[12];
                        int count = Math.max(stdoutReader.read(buf, 0, buf.length), 0);
                        for (int i = 0; i < count; i++) {
                            if (buf[i] == '\n') {
                                buf[i] = '>';
                                break;
                            }
                        }
                        retString = new String(buf, 0, count) + "Press \"OK\" to update FW, \"Cancel\" to close dialog without update FW";
                        Log.d("LogTool CommandService", ", GET_USB_CAMERA_VERSION_CMD RetStr: " + retString);
                    }
                    break;

                case 27:
                    if (stdoutReader != null) {
                        retString = stdoutReader.readLine();
                        Log.d("LogTool CommandService", ", GET_ECOMPASS_I2C_STATUS_CMD RetStr: " + retString);
                    }
                    break;

                default:
                    Log.d("LogTool CommandService", "Do not need to return anything.");
                    break;
            }
            // Sent for every id; ids without a case get null text but still carry the exit code in
            // arg1.
            Message msg = handler.obtainMessage(scriptId, retResult, -1, retString);
            handler.sendMessage(msg);

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("LogTool CommandService", "runScript,Exception");
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text, then closes it.
     */
    private static String readAll(InputStream stream) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        try (InputStreamReader reader = new InputStreamReader(stream, "UTF-8")) {
            // Loops until read returns -1, so the call returns only once the writer closes its end
            // of the pipe.
            for (int count; (count = reader.read(buffer)) != -1; ) {
                text.append(buffer, 0, count);
            }
        }
        return text.toString();
    }

    /**
     * Logs each line of the reader at debug level until it is exhausted; a read failure stops the
     * loop and is logged.
     */
    private void showBufferedMsg(BufferedReader bufferedReader) {
        // display buffered message from Runtime execution
        Log.d("LogTool CommandService", "showBufferedMsg()");
        String rs;
        try {
            while (true) {
                rs = bufferedReader.readLine();
                if (rs == null)
                    break;
                Log.d("LogTool CommandService", rs);
            }
        } catch (IOException e) {
            Log.d("LogTool CommandService", "showBufferedMsg exception!");
            e.printStackTrace();
        }
    }

    /**
     * Holds one id and command and runs them once through runScript; exceptions are caught so they
     * do not reach the thread's uncaught-exception handler.
     */
    private class ScriptThread extends Thread {
        int scriptId;
        String scriptCommand = null;

        public ScriptThread(int _id, String _command) {
            scriptId = _id;
            scriptCommand = _command;
        }

        @Override
        public void run() {
            try {
                runScript(scriptId, scriptCommand);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns at once; the outcome arrives later as a Handler message whose what equals _id. Each
     * call starts a new thread, so calls with the same id can run side by side.
     */
    public void startScript(int _id, String _command) {
        ScriptThread exeScript = new ScriptThread(_id, _command);
        exeScript.start();
    }

    private class SystemPropertyThread extends Thread {
        int settingId;

        public SystemPropertyThread(int _id) {
            settingId = _id;
        }

        @Override
        public void run() {
            try {
                runSettingSystemProperty(settingId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns at once; for the service and check ids the reply arrives only when the polled
     * property reaches its final value.
     */
    public void startSettingSystemProperty(int _id) {
        SystemPropertyThread exeSettingSystemProperty = new SystemPropertyThread(
                _id);
        exeSettingSystemProperty.start();
    }
}
