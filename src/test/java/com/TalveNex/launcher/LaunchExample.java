/*
 * Runs one first start from the launcher through to the game and prints each stage: the rationale
 * dialog, the permission requested, the activity started, then the licence check's message to the
 * game. It repeats the steps of the grant path in FantasticLauncherTest but prints instead of
 * asserting, and it stops with a NullPointerException if any stage yields nothing.
 */
package com.TalveNex.launcher;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the launcher as a phone and the game do, and prints what a person would see. Left out of
 * the default test run; README names its command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    public void run() {
        // Sends log output to stdout, so the launcher's log lines and the stub UnityPlayer's
        // message lines print alongside the println output.
        ShadowLog.stream = System.out;

        // Android: the launcher starts the app on a first start, with no permission granted yet
        Activity launcher = Robolectric.buildActivity(FantasticLauncher.class).setup().get();
        // Lets the dialog posted during setup appear before getLatestAlertDialog reads it.
        idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n  " + shadowOf(dialog).getMessage()
                + "\n  [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] ["
                + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");

        // The user presses OK, then allows the permission in the system prompt
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleMainLooper();
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        System.out.println("Requested: " + Arrays.toString(request.requestedPermissions));
        // Grants before reporting, so the launcher's own permission check agrees with the granted
        // result it is handed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Hands back the launcher's own request code, which FantasticLauncherTest shows is the
        // only code it accepts.
        launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Throws if nothing was started or the intent had no component.
        System.out.println("Started: " + shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

        // Unity: the player activity comes up, and the game's script checks the licence
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // With the test manifest this prints the missing-metadata message that LicenseCheckerTest
        // expects.
        LicenseChecker.CheckLicence();
    }
}
