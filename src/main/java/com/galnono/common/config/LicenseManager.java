package com.galnono.common.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.galnono.common.IHUtils;

import org.json.JSONObject;

import java.util.Date;

/**
 * Licence state of the app. The free edition is the default: it allows a limited number of
 * connectors and watch devices, some page types and places, and no Pro feature. A Pro licence
 * comes only from what the store or the account server confirms while the app runs (purchase
 * found by the billing service, subscription, partner code-id returned at login); nothing read
 * from the settings, no key and no date unlocks it. Activation codes are checked by the licence
 * server, which this build can't reach: they are refused.
 */
public class LicenseManager {
    private static final String TAG = "IH_LicenseManager";

    /** Object connectors (boxes) of the free edition. */
    public static final int FREE_MAX_CONNECTIONS = 1;
    /** Data connectors (smart city, weather…) of the free edition. */
    public static final int FREE_MAX_DATA_CONNECTIONS = 1;
    /** Devices shown on a Sony SmartWatch in the free edition. */
    public static final int FREE_MAX_WATCH_DEVICES = 3;
    /** Connectors allowed by a licence. */
    private static final int PRO_MAX_CONNECTIONS = 100;

    private static LicenseManager instance = null;

    private Context context = null;

    // What the store or the account server confirmed during this run.
    private boolean serverPro = false;
    private boolean subscribed = false;
    private boolean otherPlatformSub = false;
    private JSONObject stripeData = null;
    /** Partner code-id: only the account server can give it, and this build can't reach it. */
    private JSONObject codeIdData = null;
    private Boolean installer = null;

    private LicenseManager() {
    }

    public static synchronized LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    /* Licence state */

    public boolean isLicensed() {
        return isPremium() || hasStripeLicense() || isCodeIdValid();
    }

    public boolean isPremium() {
        return serverPro || subscribed || otherPlatformSub;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public boolean isOldProVersion() {
        return serverPro;
    }

    public boolean isOtherPlatformValid() {
        return otherPlatformSub;
    }

    public boolean hasStripeLicense() {
        return stripeData != null && stripeData.optBoolean("active", false);
    }

    /**
     * A partner code-id is valid while the account server's data says so and it has days left.
     */
    public boolean isCodeIdValid() {
        if (codeIdData == null) {
            return false;
        }
        Integer days = getDaysRemaining();
        return days == null || days > 0;
    }

    public JSONObject getCodeIdData() {
        return codeIdData;
    }

    /**
     * @return the days left on the partner code-id, or null when it has no end
     */
    public Integer getDaysRemaining() {
        if (codeIdData == null || !codeIdData.has("expirationDate")) {
            return null;
        }
        long end = codeIdData.optLong("expirationDate", 0);
        long left = end - new Date().getTime();
        return (int) (left / (24L * 3600L * 1000L));
    }

    /**
     * @return the partner's logo given with the code-id, or null
     */
    public Bitmap loadLogo() {
        if (codeIdData == null || !codeIdData.has("logo")) {
            return null;
        }
        try {
            byte[] data = Base64.decode(codeIdData.getString("logo"), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            IHUtils.logWarnWithError(TAG, "Could not read partner logo", e);
            return null;
        }
    }

    public int getMaxConnections() {
        return isLicensed() ? PRO_MAX_CONNECTIONS : FREE_MAX_CONNECTIONS;
    }

    public int getMaxDataConnections() {
        return isLicensed() ? PRO_MAX_CONNECTIONS : FREE_MAX_DATA_CONNECTIONS;
    }

    /**
     * @return true when the Sony SmartWatch extension is unrestricted
     */
    public boolean isAlwaysAllowed() {
        return isLicensed();
    }

    /**
     * @param nbDevices number of devices that would be shown on the watch
     */
    public boolean isAllowed(int nbDevices) {
        return isAlwaysAllowed() || nbDevices <= FREE_MAX_WATCH_DEVICES;
    }

    /* Build variants: this build is neither a beta nor an installer (HAPI) build */

    public boolean isBeta() {
        return false;
    }

    public boolean isBetaExpired2() {
        return false;
    }

    public boolean isLicenseExpired2() {
        return false;
    }

    public boolean isHapiInstaller() {
        return installer != null && installer && IHUtils.isHapiBuild(context);
    }

    public boolean isHapiConfigured() {
        return installer != null && IHUtils.isHapiBuild(context);
    }

    public void setInstaller(Boolean installer) {
        this.installer = installer;
    }

    /**
     * @return the id of this installation, sent to the installer's server
     */
    public String getDeviceHapiId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("debugid", "unknown");
    }

    /* Answers of the account server and of the store, for this run */

    public void setServerPro(boolean pro, String licenseNumber, boolean notify) {
        serverPro = pro;
    }

    public void setSubscription(boolean isSubscribed, String purchaseToken, boolean fromStore) {
        subscribed = isSubscribed;
    }

    public void setOtherPlatformSub(boolean isSubscribed, String endDate) {
        otherPlatformSub = isSubscribed;
    }

    public void setStripeData(String data) {
        try {
            stripeData = new JSONObject(data);
        } catch (Exception e) {
            // Encrypted or unreadable data gives no licence.
            stripeData = null;
        }
    }

    public void setLastUpdateDate() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("LICENSE_LAST_UPDATE", new Date().getTime()).commit();
    }

    /* Activation codes */

    /**
     * Asks the licence server to check an activation code. That server can't be reached from
     * this build: the code is refused.
     */
    public static void checkActivationCode(Context ctx, String email, String code, CouponCheckListener listener) {
        IHUtils.logWarn(TAG, "Licence server unavailable: activation code refused");
        listener.onCouponChecked(false, true, 0);
    }

    /**
     * Result of an activation-code check. Only the licence server's acceptance could enable a
     * licence, and it never arrives here.
     */
    public void onLicenseResult(boolean result, boolean done, Integer errorCode) {
        IHUtils.logInfo(TAG, "Licence result " + result + "/" + done + " (" + errorCode + ")");
    }
}
