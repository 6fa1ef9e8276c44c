package com.teltario.logtool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Creates the file in the directory, opens it with truncation, and makes it executable, readable
 * and writable for all users.
 */
public class ExecutableFileWriter {
    File file;
    FileOutputStream fos;

    public ExecutableFileWriter(String _file, String _dir) throws IOException {
        file = new File(_dir, _file);
        file.createNewFile();
        file.setExecutable(true, false);
        file.setReadable(true, false);
        file.setWritable(true, false);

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
