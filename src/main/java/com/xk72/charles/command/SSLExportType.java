package com.xk72.charles.command;

/**
 * Formats of the root certificate export.
 */
public enum SSLExportType {
    P12, CRT, PEM
}
