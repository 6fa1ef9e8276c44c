/*
 * Kills a running process if it has not been stopped within 150 s and reports the timeout to a
 * Handler. start schedules the single timer task on a new Timer, and stop cancels that Timer. stop
 * needs a prior start, and start can run only once per instance, because a TimerTask can be
 * scheduled only once.
 */
package com.teltario.logtool;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class WatchDog {
    Process process = null;
    Handler handler = null;
    int messageWhat;

    int timeoutMillis = 150000;
    Timer timer = null;

    TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            Log.d("LogTool LogToolWatchDog", "Watch dog timer task starts to run.");
            process.destroy();
            timer.cancel();
            // Timeout reply, sent from the Timer's thread: what is the caller's id, arg1 -1 and
            // arg2 -10.
            Message msg = handler.obtainMessage(messageWhat, -1, -10,
                    "Time out error for no response. Try to use terminal to input command. If still failed, reboot and input command again.");
            handler.sendMessage(msg);
        }
    };

    WatchDog(Process _process, Handler _handler, int _messageWhat) {
        process = _process;
        handler = _handler;
        messageWhat = _messageWhat;
    }

    public void start() {
        Log.d("LogTool LogToolWatchDog", "Watch dog timer starts.");
        timer = new Timer();
        timer.schedule(timerTask, timeoutMillis);
    }

    public void stop() {
        Log.d("LogTool LogToolWatchDog", "Watch dog timer stops.");
        timer.cancel();
    }
}
