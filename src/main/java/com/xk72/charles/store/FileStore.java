package com.xk72.charles.store;

import com.xk72.charles.repeat.StreamCopier;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Copies of files the configuration refers to (certificates), kept under the data folder and named
 * by an alias.
 */
public class FileStore {
    private final File dir;

    public FileStore(File dir) {
        this.dir = dir;
    }

    /** Copies the file into the store; the alias returned names the copy. */
    public String storeFile(File file) throws IOException {
        if (!StreamCopier.ensureWritableDirectory(dir))
            throw new IOException("无法写入目录 " + dir);
        String alias = UUID.randomUUID() + "-" + file.getName().replaceAll("[^A-Za-z0-9._-]", "_");
        StreamCopier.copy(file, new File(dir, alias));
        return alias;
    }

    public File getFile(String alias) {
        return new File(dir, alias);
    }

    /** Removes the copy; false when there was none to remove. */
    public boolean deleteFile(String alias) {
        return alias != null && new File(dir, alias).delete();
    }
}
