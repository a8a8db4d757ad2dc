package com.xk72.charles.command;

/**
 * What `ssl export` writes: the format, the file (null = standard output) and, for P12, the
 * password.
 */
public final class SSLExportOptions {
    private final String path;
    private final SSLExportType format;
    private final String password;

    public SSLExportOptions(String path, SSLExportType format) {
        this(path, format, null);
    }

    public SSLExportOptions(String path, SSLExportType format, String password) {
        this.path = path;
        this.format = format;
        this.password = password;
    }

    public String getPath() {
        return path;
    }

    public SSLExportType getFormat() {
        return format;
    }

    public String getPassword() {
        return password;
    }
}
