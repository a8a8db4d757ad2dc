package com.xk72.charles;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts profile files (*.cfg.xml) other than the default profile, which is always listed first.
 */
final class ProfileFileFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        String name = file.getName();
        return file.isFile() && name.endsWith(".cfg.xml") && !name.equals("default.cfg.xml");
    }
}
