/*
 * Pairs a Location with a CertificateConfiguration as a mutable bean; both fields start null and
 * the setters accept null.
 */
package com.xk72.charles.config;

import com.xk72.charles.ssl.CertificateConfiguration;
import com.xk72.net.Location;

/**
 * One client certificate (stored in the file store) and the location it is used for.
 */
public class ClientSSLCertificatesConfiguration$ClientSSLCertificate implements Cloneable {
    private Location location;
    private CertificateConfiguration certificate;

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public CertificateConfiguration getCertificate() {
        return certificate;
    }

    public void setCertificate(CertificateConfiguration certificate) {
        this.certificate = certificate;
    }

    @Override
    public ClientSSLCertificatesConfiguration$ClientSSLCertificate clone() {
        try {
            // Object.clone copies the two fields by reference, so the copy shares the same
            // Location and certificate objects; because the class implements Cloneable the catch
            // cannot run, and InternalError marks that case.
            return (ClientSSLCertificatesConfiguration$ClientSSLCertificate) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
