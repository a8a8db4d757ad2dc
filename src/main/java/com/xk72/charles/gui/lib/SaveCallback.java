package com.xk72.charles.gui.lib;

import java.io.File;
import java.io.IOException;

/** What FileChoosers.showSaveDialog does with the chosen file. */
public interface SaveCallback {

    /** The file to write for the one chosen, e.g. with an extension added. */
    File getFile(File chosen);

    void save(File file) throws IOException;
}
