package com.xk72.charles.repeat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class StreamCopier {
    private StreamCopier() {
    }

    /** Creates the directory when missing; true when it exists and is writable. */
    public static boolean ensureWritableDirectory(File dir) {
        if (!dir.exists())
            dir.mkdirs();
        return dir.isDirectory() && dir.canWrite();
    }

    /**
     * Writes through a temporary file beside the target, which then replaces it, so a failed write
     * leaves the old file. Missing parent directories are created.
     */
    public static void writeFile(File file, OutputWriter writer) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (!ensureWritableDirectory(dir))
            throw new IOException("无法写入目录 " + dir);
        File tmp = File.createTempFile(file.getName(), ".tmp", dir);
        try {
            try (OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp))) {
                writer.write(out);
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            tmp.delete();
        }
    }

    /** Copies to the end of in; neither stream is closed. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1)
            out.write(buf, 0, n);
        out.flush();
    }

    public static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            copy(in, out);
        }
    }
}
