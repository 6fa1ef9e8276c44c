/*
 * Static helpers for log storage: creating a directory, checking whether primary external storage
 * is mounted and how much of it is free, and testing whether a path exists. An instance method
 * finds a removable card's path by parsing the output of the mount command. Each helper logs its
 * outcome under one tag, and failures show up as false, 0 or null.
 */
package com.teltario.logtool;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

public class CommonUtils {

    /**
     * Creates the directory and any missing parents only when nothing exists at the path; an
     * existing file or directory is left as is and nothing is logged. A failed mkdirs or an
     * exception is only logged, so callers that depend on the directory must check for it again.
     */
    public static void createDirectory(String _path) {
        try {
            File externalPath = new File(_path);
            if (!externalPath.exists()) {
                boolean created = externalPath.mkdirs();
                String result = null;
                if (created) {
                    result = "Success when create directory: ";
                } else {
                    result = "Failed when create directory: ";
                }
                Log.d("LogTool_CommonUtils", result + _path);
            }
        } catch (Exception ex) {
            Log.e("LogTool_CommonUtils", "Exception failed when create directory: " + _path);
        }
    }

    public static boolean isSdcardMounted() {
        boolean isSdcardDone = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.d("LogTool_CommonUtils", "SD card is existed.");
            isSdcardDone = true;
        }
        return isSdcardDone;
    }

    /**
     * Despite the name, measures the primary external storage directory and returns its free space
     * in whole MB: available blocks times block size, divided by 1024 twice. Returns 0 when that
     * storage is not mounted, which callers cannot tell apart from a full volume.
     */
    public static long getInternalStorageFreeSize() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(sdcardDir.getPath());
            long blockSize = sf.getBlockSize();
            long blockCount = sf.getBlockCount();
            long availCount = sf.getAvailableBlocks();
            // For example 262144 free blocks of 4096 bytes give 1073741824 bytes, which is 1024
            // MB; any remainder under 1 MB is dropped.
            long availTotal = availCount * blockSize / 1024 / 1024;
            Log.d("LogTool_CommonUtils", "InternalStorage:\nBlock size: " + blockSize
                    + ", Block number: " + blockCount
                    + ", Total size: " + ((blockSize * blockCount) / 1024 / 1024) + "MB\n"
                    + "Available blocks: " + availCount + ", Internal Storage free size: " + availTotal + "MB");
            return availTotal;
        } else {
            Log.d("LogTool_CommonUtils", "!!! Not equal to environment MEDIA_MOUNTED");
        }
        return 0L;
    }

    public static boolean isFileExisted(String _path) {
        boolean isOk = false;
        File FileJudgment = new File(_path);
        if (FileJudgment.exists()) {
            Log.d("LogTool_CommonUtils", _path + " is existed");
            isOk = true;
        }

        return isOk;
    }

    /**
     * Runs mount with stderr merged into stdout, waits for it to exit, then reads all output; if
     * starting or reading fails the text stays empty and the method returns null.
     */
    public String getExternalSdcardPath() {
        //
        // check mounted file to get mount path
        //
        String mountOutput = "";
        try {
            Process pService = new ProcessBuilder().command("mount")
                    .redirectErrorStream(true).start();
            pService.waitFor();

            InputStream processOutputStream = pService.getInputStream();

            // read response
            byte[] buffer = new byte[1024];
            int readCount;
            while ((readCount = processOutputStream.read(buffer)) != -1) {
                mountOutput = mountOutput + new String(buffer, 0, readCount);
            }
            processOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String externalSdcardPath = null;
        Log.d("LogTool_CommonUtils", "externalSdcardPath: start to parse");

        String[] lines = mountOutput.split("\n");
        for (String line : lines) {
            // Skips lines that mention asec, and keeps only lines that name, case-insensitively
            // and in this order, vold, one of the listed file systems and rw.
            if (!line.toLowerCase(Locale.US).contains("asec")) {
                if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
                    String[] parts = line.split(" ");

                    for (String part : parts) {
                        Log.d("LogTool_CommonUtils", "externalSdcardPath: print parts");

                        if (part.startsWith("/")) {
                            Log.d("LogTool_CommonUtils", "externalSdcardPath: start with /");
                        }

                        // Within a kept line, the first space-separated field that does not
                        // contain vold and starts with /mnt/media_rw/ decides the result: its last
                        // path segment is moved under /storage. For example
                        // /mnt/media_rw/ABCD-1234 gives /storage/ABCD-1234.
                        if (!part.toLowerCase(Locale.US).contains("vold")) {
                            Log.d("LogTool_CommonUtils", "SDCARD mount path = " + part);
                            if (part.startsWith("/mnt/media_rw/")) {
                                Log.d("LogTool_CommonUtils", "externalSdcardPath: start with /mnt/media_rw/");
                                String[] nameParts = part.split("/");
                                Log.d("LogTool_CommonUtils", "SDCARD fuse path = " + nameParts[nameParts.length - 1]);

                                if (nameParts[nameParts.length - 1] != null && !nameParts[nameParts.length - 1].isEmpty()) {
                                    externalSdcardPath = "/storage/" + nameParts[nameParts.length - 1];
                                    return externalSdcardPath;
                                }
                            }
                        }
                    }
                }

            }
        }

        // Null when no line qualifies.
        return null;
    }
}
