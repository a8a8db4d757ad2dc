package com.xk72.proxy.ssl;

import java.io.Serializable;

/**
 * One TLS hello extension: its type code and raw data.
 */
public class SSLExtension implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int type;
    private final byte[] data;

    public SSLExtension(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }
}
