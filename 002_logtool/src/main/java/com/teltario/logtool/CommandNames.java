/*
 * Maps integer command ids to readable command names by their position in one fixed array, falling
 * back to the first entry for any id outside the table.
 */
package com.teltario.logtool;

public class CommandNames {
	/**
	 * The index is the command id: id 1 gives "CAPTURE_LOG_TO_SD_CMD" and id 31, the last index of
	 * the 32 entries, gives "CONFIG_UTS_SETTING_CMD".
	 */
	private static String[] COMMAND_NAMES = { 
								"INVALID_CMD",
								"CAPTURE_LOG_TO_SD_CMD",
								"QUERY_HS_DEBUG_CMD",
								"ENABLE_HS_DEBUG_CMD",
								"DISABLE_HS_DEBUG_CMD",
								"START_TCPDUMP_LOG_CMD",
								"STOP_TCPDUMP_LOG_CMD",
								"QUERY_TCPDUMP_PROCESS_CMD",
								"START_QXDM_LOG_CMD",
								"STOP_QXDM_LOG_CMD",
								"QUERY_QXDM_PROCESS_CMD",
								"CAPTURE_LOG_TO_SD_CMD",
								"START_HCIDUMP_LOG_CMD",
								"STOP_HCIDUMP_LOG_CMD",
								"QUERY_HCIDUMP_PROCESS_CMD",
								"RF_ANTENNA_SWITCH_TO_PHONE_CMD",
								"RF_ANTENNA_SWITCH_TO_PAD_CMD",
								"QUERY_RF_ANTENNA_STATUS_CMD",
								"CAPTURE_LOG_TO_MTP_CMD",
								"GET_SCALAR_VERSION_CMD",
								"SAVE_LOG_NOTE_CMD",
								"GET_USB_CAMERA_VERSION_CMD",
								"RF_PADFONEHDANTENNA_SWITCH_TO_PADMAIN_CMD",
								"RF_PADFONEHDANTENNA_SWITCH_TO_PADWIFI_CMD",
								"GET_BOOT_INFO_CMD",
								"GET_TOUCH_FW_VERSION_CMD",
								"REBOOT_CMD",
								"GET_ECOMPASS_I2C_STATUS_CMD",
								"CHECK_PADSTATION_LINK_CMD",
								"CHECK_PADSTATION_FIFO_CMD",
								"ALPHA_USER_START_TEST",
								"CONFIG_UTS_SETTING_CMD"
	};

	public static String getCommandName(int id) {
		// Id 0, negatives and anything past the last name return "INVALID_CMD"; e.g. 40 gives
		// "INVALID_CMD".
		if (id > 0 && id < COMMAND_NAMES.length) {
			// The bounds check means an array access here can never throw
			// ArrayIndexOutOfBoundsException.
			return COMMAND_NAMES[id];
		}
		return COMMAND_NAMES[0];
	}

}
