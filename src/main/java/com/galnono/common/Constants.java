package com.galnono.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants shared by the settings screens.
 */
public class Constants {

    /**
     * Text settings of the connector screens whose value is shown as their summary. Passwords and
     * keys are not listed, so their values never show.
     */
    public static final Set<String> summaryPrefKeys = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "pref_systemname",
            "ecodev_groupname", "ecodev_host", "ecodev_ip", "ecodev_login",
            "eedomus_ip", "eedomus_login",
            "hc2_host", "hc2_ip", "hc2_login",
            "hue_groupname", "hue_ip",
            "ipcam_imageurl", "ipcam_login", "ipcam_remoteimageurl", "ipcam_remotestreamurl", "ipcam_streamurl",
            "ipx800_groupname", "ipx800_host", "ipx800_ip", "ipx800_login",
            "ipx800v4_host", "ipx800v4_ip", "ipx800v4_login",
            "iss_localhost", "iss_login", "iss_remotehost",
            "koubachi_login",
            "lightmanager_host", "lightmanager_ip", "lightmanager_login",
            "netatmo_login",
            "vera_fwserver", "vera_ip", "vera_login", "vera_serial",
            "wizzconso_groupname", "wizzconso_host", "wizzconso_ip", "wizzconso_login",
            "zibase_ip", "zibase_localport", "zibase_login",
            "zipabox_ip", "zipabox_login")));
}
