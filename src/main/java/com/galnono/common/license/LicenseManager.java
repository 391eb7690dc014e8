package com.galnono.common.license;

/**
 * Licence state as the old-style settings screens ask for it. It keeps no state of its own: every
 * answer comes from com.galnono.common.config.LicenseManager, so both give the same answers.
 */
public class LicenseManager {

    private static LicenseManager instance = null;

    private LicenseManager() {
    }

    public static synchronized LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
        }
        return instance;
    }

    /**
     * @return the number of active object connectors (boxes) allowed
     */
    public int getMaxConnectors() {
        return com.galnono.common.config.LicenseManager.getInstance().getMaxConnections();
    }

    public boolean isPremium() {
        return com.galnono.common.config.LicenseManager.getInstance().isPremium();
    }
}
