// Stand-in for the licence library: there is no licence here, so every reload is refused.
package com.torrotro.license.service;

import org.springframework.stereotype.Component;

@Component
public class LicenseService {

    public void reload() {
        throw new IllegalStateException("No valid licence is installed.");
    }
}
