package com.teltario.logtool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Creates the file in the directory, opens it with truncation, and makes it readable for all
 * users but executable and writable for its owner only.
 */
public class ExecutableFileWriter {
    File file;
    FileOutputStream fos;

    public ExecutableFileWriter(String _file, String _dir) throws IOException {
        file = new File(_dir, _file);
        file.createNewFile();
        // Rights left by an earlier file of the same name are cleared for all before the owner's
        // are set.
        file.setExecutable(false, false);
        file.setExecutable(true, true);
        file.setReadable(true, false);
        file.setWritable(false, false);
        file.setWritable(true, true);

        fos = new FileOutputStream(file);
    }

    /**
     * Closes the stream after writing, so each instance takes exactly one write.
     */
    public void write(String str) throws IOException {
        fos.write(str.getBytes());
        fos.close();
    }
}
