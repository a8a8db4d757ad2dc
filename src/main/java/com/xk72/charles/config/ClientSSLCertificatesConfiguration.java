/*
 * Wraps the certificate entries as one list property; the import/export code passes the getter's
 * result to the setter, and the setter keeps the list it is given, so after a copy both objects
 * hold the same list.
 */
package com.xk72.charles.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Client certificates presented to servers, one per location.
 */
public class ClientSSLCertificatesConfiguration {
    private List<ClientSSLCertificatesConfiguration$ClientSSLCertificate> certificates = new ArrayList<ClientSSLCertificatesConfiguration$ClientSSLCertificate>();

    public List<ClientSSLCertificatesConfiguration$ClientSSLCertificate> getCertificates() {
        return certificates;
    }

    public void setCertificates(List<ClientSSLCertificatesConfiguration$ClientSSLCertificate> certificates) {
        this.certificates = certificates;
    }
}
