/*
 * Tests the app's LicenseChecker.CheckLicence by reading back the messages it sends to the game,
 * which the stub UnityPlayer logs under the tag UnityPlayer. Each test first creates the stub
 * player activity. setLicenseKey swaps the package's metadata so that the stub Google licensing
 * checker gets a missing, malformed or parseable key. Checks run twice in a row to show that a
 * changed key is read again and not kept from the first check.
 */
package com.TalveNex.launcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {

    @Before
    public void startGame() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    private static void setLicenseKey(String key) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("licenseKey", key);
        // Replaces the whole metadata bundle in the package manager's stored info, so later reads
        // of the package's application info see only this key.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    /** The messages that the game received from the check */
    private static List<String> check() {
        // Clears the log first so only this check's messages are returned; every test expects
        // exactly one.
        ShadowLog.clear();
        LicenseChecker.CheckLicence();
        return ShadowLog.getLogsForTag("UnityPlayer").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void shippedManifestReportsMissingMetadataAndSetsUpAgain() {
        assertEquals(List.of("AndroidMessageReceiver.ReceiveMessage: LICENCE_CHECKER_MISSING_METADATA"), check());

        setLicenseKey("not a key");
        // The space in "not a key" makes Base64 decoding fail, the stub reports
        // ERROR_INVALID_PUBLIC_KEY, and the game gets the invalid-key message.
        assertEquals(List.of("AndroidMessageReceiver.ReceiveMessage: LICENCE_ERROR_INVALID_PUBLIC_KEY"), check());
    }

    @Test
    public void wellFormedKeyIsRefusedAndNextCheckBuildsAFreshChecker() throws Exception {
        // A fresh RSA public key in X.509 encoding parses in the stub, which then refuses with
        // NOT_LICENSED, reaching the game as LICENCE_INVALID.
        byte[] publicKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded();
        setLicenseKey(Base64.getEncoder().encodeToString(publicKey));
        assertEquals(List.of("AndroidMessageReceiver.ReceiveMessage: LICENCE_INVALID"), check());

        setLicenseKey("not a key");
        assertEquals(List.of("AndroidMessageReceiver.ReceiveMessage: LICENCE_ERROR_INVALID_PUBLIC_KEY"), check());
    }
}
