/*
 * Filters a file chooser by the end of the file name: extensions are stored lowercased and only
 * once each, and a file passes when its lowercased name ends in a dot plus any stored extension.
 * getDescription builds the chooser's label from the description and that list, and
 * setIncludeAll(false) shows the description alone.
 */
package com.xk72.charles.lib;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter by file extension (case ignored); directories always pass. With includeAll
 * (the default) the description lists the extensions.
 */
public class ExtensionFileFilter extends FileFilter {
    private final List<String> extensions = new ArrayList<String>();
    private String description;
    private boolean includeAll = true;

    public ExtensionFileFilter() {
    }

    public ExtensionFileFilter(String extension) {
        addExtension(extension);
    }

    public ExtensionFileFilter(String extension, String description) {
        addExtension(extension);
        this.description = description;
    }

    public ExtensionFileFilter(String[] extensions, String description) {
        for (String e : extensions)
            addExtension(e);
        this.description = description;
    }

    /**
     * Lowercasing here, paired with the lowercased name in accept, makes matching ignore case, so
     * adding "PNG" after "png" leaves one entry.
     */
    public void addExtension(String extension) {
        extension = extension.toLowerCase();
        if (!extensions.contains(extension))
            extensions.add(extension);
    }

    public void addExtensions(List<String> extensions) {
        for (String e : extensions)
            addExtension(e);
    }

    public List<String> getExtensions() {
        return extensions;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIncludeAll(boolean includeAll) {
        this.includeAll = includeAll;
    }

    @Override
    public boolean accept(File f) {
        if (f.isDirectory())
            return true;
        // This is a suffix match, so with the extension "tar.gz" the file "a.TAR.GZ" passes
        // because its name ends in ".tar.gz".
        String name = f.getName().toLowerCase();
        for (String e : extensions)
            if (name.endsWith("." + e))
                return true;
        return false;
    }

    @Override
    public String getDescription() {
        String d = description != null ? description : "";
        if (!includeAll || extensions.isEmpty())
            return d;
        // Description "Images" with png and jpg gives "Images (*.png, *.jpg)".
        StringBuilder sb = new StringBuilder(d).append(" (");
        for (int i = 0; i < extensions.size(); i++)
            sb.append(i > 0 ? ", " : "").append("*.").append(extensions.get(i));
        return sb.append(')').toString();
    }
}
