package com.xk72.charles.config;

import com.xk72.charles.ssl.CertificateConfiguration;
import com.xk72.net.Location;
import com.xk72.net.RewriteTool;

import java.util.ArrayList;
import java.util.List;

/** Client certificates offered to servers, each for the hosts its location matches. */
public class ClientSSLCertificatesConfiguration extends AbstractConfiguration {
    /**
     * Loading skips the initializer, so init() replaces a null list.
     */
    private List<ClientSSLCertificate> certificates = new ArrayList<>();

    @Override
    public void init() {
        if (certificates == null) {
            certificates = new ArrayList<>();
        }
    }

    public List<ClientSSLCertificate> getCertificates() {
        return certificates;
    }

    public void setCertificates(List<ClientSSLCertificate> certificates) {
        List<ClientSSLCertificate> old = this.certificates;
        this.certificates = certificates;
        // No event fires when the new list equals the old one by content.
        firePropertyChange("certificates", old, certificates);
    }

    /**
     * One client certificate and the location it applies to. Entries that are turned off stay in
     * the list.
     */
    public static class ClientSSLCertificate implements RewriteTool {
        private CertificateConfiguration certificate;
        private Location location;
        /**
         * Loading skips this initializer, so an entry read from XML without this field comes out
         * false.
         */
        private boolean enabled = true;

        public CertificateConfiguration getCertificate() {
            return certificate;
        }

        public void setCertificate(CertificateConfiguration certificate) {
            this.certificate = certificate;
        }

        public Location getLocation() {
            return location;
        }

        public void setLocation(Location location) {
            this.location = location;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }
}
