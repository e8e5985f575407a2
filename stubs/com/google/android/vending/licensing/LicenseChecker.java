/*
 * Stand-in for the Google Play licensing client library (not served) and its licence server (not
 * rebuilt). The app's key is read as a Base64 X.509 RSA public key; the server always refuses,
 * so a check never allows.
 */
package com.google.android.vending.licensing;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class LicenseChecker {

    private final String mEncodedPublicKey;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
    {
        // Stores the key unparsed; the library's constructor parses it and throws
        // IllegalArgumentException on a bad key, which this stub reports later through
        // checkAccess.
        mEncodedPublicKey = encodedPublicKey;
    }

    public void checkAccess(LicenseCheckerCallback callback)
    {
        boolean validKey = mEncodedPublicKey != null;

        try {
            if (validKey)
                KeyFactory.getInstance("RSA").generatePublic(
                        new X509EncodedKeySpec(Base64.getDecoder().decode(mEncodedPublicKey)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            validKey = false;
        }

        if (validKey)
            callback.dontAllow(Policy.NOT_LICENSED);
        else
            callback.applicationError(LicenseCheckerCallback.ERROR_INVALID_PUBLIC_KEY);
    }

    public void onDestroy()
    {
        // The stand-in holds no connection to release.
    }
}
