package com.TalveNex.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.unity3d.player.UnityPlayer;

/**
 * Checks user Google Play license for the application
 */
public class LicenseChecker {

    /**
     * CLASS CONSTANTS
     */
    private final String MANIFEST_LICENCE_KEY = "licenseKey";
    /**
     * Sent to Unity when the application has no manifest metadata bundle, so no key can be read.
     */
    private final String MISSING_METADATA_MESSAGE = "LICENCE_CHECKER_MISSING_METADATA";
    /**
     * Sent when the package manager cannot find this application's own package.
     */
    private final String MISSING_PACKAGENAME_MESSAGE = "LICENCE_CHECKER_MISSING_PACKAGE_NAME";

    /**
     * STATIC CONSTANTS
     */
    private static final byte[] SALT = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * STATIC VARIABLES
     */
    private static LicenseChecker sInstance;

    /**
     * CLASS VARIABLES
     */
    private com.google.android.vending.licensing.LicenseChecker mLicenseChecker;
    /**
     * Created in the same branch as mLicenseChecker, so after construction both are set or both
     * are null.
     */
    private LicenceCallbackReceiver mLicenceCallbackReceiver;

    /**
     * Callback class for LicenceChecker
     */
    private class LicenceCallbackReceiver implements LicenseCheckerCallback {
        private final String VALID_MESSAGE = "LICENCE_VALID";
        private final String INVALID_MESSAGE = "LICENCE_INVALID";
        private final String RETRY_MESSAGE = "LICENCE_RETRY";
        private final String ERROR_MESSAGE = "LICENCE_ERROR";

        /**
         * A final outcome: after reporting a valid license, the checker is released.
         */
        @Override
        public void allow(int reason) {

            FantasticLauncher.SendUnityResponse(VALID_MESSAGE);

            Dispose();
        }

        @Override
        public void applicationError(int errorCode) {
            // Each known error code appends a suffix; for example, ERROR_INVALID_PUBLIC_KEY yields
            // "LICENCE_ERROR_INVALID_PUBLIC_KEY".
            String message = ERROR_MESSAGE;

            switch (errorCode) {
                case ERROR_INVALID_PACKAGE_NAME:
                    message += "_INVALID_PACKAGE_NAME";
                    break;

                case ERROR_MISSING_PERMISSION:
                    message += "_MISSING_PERMISSION";
                    break;

                case ERROR_INVALID_PUBLIC_KEY:
                    message += "_INVALID_PUBLIC_KEY";
                    break;

                case ERROR_NON_MATCHING_UID:
                    message += "_NON_MATCHING_UID";
                    break;

                case ERROR_NOT_MARKET_MANAGED:
                    message += "_NOT_MARKET_MANAGED";
                    break;

                default:
                    // Other error codes are not reported to Unity
                    message = null;
            }

            if (message != null)
                FantasticLauncher.SendUnityResponse(message);

            // Runs for every error code, including unreported ones, so any application error ends
            // this check.
            Dispose();
        }

        @Override
        public void dontAllow(int reason) {
            // A RETRY reason keeps the shared instance and its checker, so a later CheckLicence
            // reuses them. Any other reason is final and disposes them.
            if (reason == Policy.RETRY)
                FantasticLauncher.SendUnityResponse(RETRY_MESSAGE);
            else {
                FantasticLauncher.SendUnityResponse(INVALID_MESSAGE);
                Dispose();
            }
        }
    }

    /**
     * Initializes a new instance of the license checker
     */
    public LicenseChecker()
    {
        // Requires UnityPlayer.currentActivity to be set before a check is started.
        final Activity activity = UnityPlayer.currentActivity;
        final Context  context = activity.getApplicationContext();
        final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        final String packageName = context.getPackageName();

        AESObfuscator obuscator = new AESObfuscator(SALT, packageName, deviceId);

        try {
            final PackageManager packageManager = context.getPackageManager();

            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            if (appInfo.metaData != null) {
                // Bundle.getString returns null when no licenseKey entry exists, and that null is
                // passed on to the library checker as is.
                final String key = appInfo.metaData.getString(MANIFEST_LICENCE_KEY);

                mLicenseChecker = new com.google.android.vending.licensing.LicenseChecker(
                        context, new ServerManagedPolicy(context, obuscator), key);

                mLicenceCallbackReceiver = new LicenceCallbackReceiver();

            } else
                FantasticLauncher.SendUnityResponse(MISSING_METADATA_MESSAGE);

        } catch (PackageManager.NameNotFoundException e) {
            FantasticLauncher.SendUnityResponse(MISSING_PACKAGENAME_MESSAGE);
        }

    }

    /**
     * Checks user access to the current license
     */
    public static void CheckLicence()
    {
        // Reuses an instance kept after a RETRY response. Otherwise it builds a new one, which may
        // report setup errors during construction.
        sInstance = (sInstance != null) ? sInstance : new LicenseChecker();

        // Setup failed and was already reported to Unity
        if (sInstance.mLicenseChecker == null) {
            sInstance = null;
            return;
        }

        // The result arrives later through the receiver's callbacks, not as a return value.
        sInstance.mLicenseChecker.checkAccess(sInstance.mLicenceCallbackReceiver);
    }

    /**
     * Removes the current class instance
     */
    private void Dispose()
    {
        // Acts on the static sInstance rather than this, then clears it, so the next CheckLicence
        // constructs a new checker.
        sInstance.mLicenseChecker.onDestroy();
        sInstance = null;
    }
}
