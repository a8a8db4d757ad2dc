package com.xk72.charles.ssl;

import java.io.Serializable;

/**
 * A PKCS#12 certificate kept in the FileStore: its display name and the store's alias for the file.
 */
public class CertificateConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String fileAlias;

    public CertificateConfiguration() {
    }

    public CertificateConfiguration(String name, String fileAlias) {
        this.name = name;
        this.fileAlias = fileAlias;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileAlias() {
        return fileAlias;
    }

    public void setFileAlias(String fileAlias) {
        this.fileAlias = fileAlias;
    }
}
