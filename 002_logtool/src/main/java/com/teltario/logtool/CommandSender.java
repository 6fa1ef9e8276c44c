/*
 * Static helpers that each build a fresh CommandService around the caller's Handler and start one
 * command, either by id alone or by id with an argument string.
 */
package com.teltario.logtool;

import android.os.Handler;

public class CommandSender {
	public static void sendCommand(int commandId, Handler runner) {
		CommandService cmdService = new CommandService(runner);
		cmdService.startSettingSystemProperty(commandId);
	}

	public static void sendCommandWithArg(int commandId, String cmdstr,
			Handler runner) {
		CommandService cmdService = new CommandService(runner);
		cmdService.startScript(commandId, cmdstr);
	}
}
