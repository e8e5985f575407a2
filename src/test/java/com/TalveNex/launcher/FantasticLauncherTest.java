/*
 * Robolectric tests that drive FantasticLauncher through its lifecycle and permission callbacks,
 * and check which dialog it shows, which permission it requests, what it starts and how it quits.
 * JUnit makes a new instance for each test, so the field initializers give every test its own
 * activity that has not been created yet. Shadow state set by grant and recommendRationale decides
 * which branch the launcher takes. shownBy captures any dialog that a step shows, and deny replays
 * a refused request under request code 1. quitStatus turns System.exit into a returned status so
 * the Quit button can be tested in the same process.
 */
package com.TalveNex.launcher;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import java.security.Permission;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class FantasticLauncherTest {

    /**
     * The one permission the launcher is expected to request; PERMISSIONS wraps it so it can be
     * compared with the last request and fed back to onRequestPermissionsResult.
     */
    private static final String PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String[] PERMISSIONS = {PERMISSION};
    /**
     * Compared with the class name of the started intent's component, so the launch must name this
     * class explicitly.
     */
    private static final String GAME = "com.unity3d.player.UnityPlayerActivity";

    /**
     * buildActivity only instantiates the activity; nothing runs until a test calls setup(), which
     * goes through create, start and resume.
     */
    private final ActivityController<FantasticLauncher> controller = Robolectric.buildActivity(FantasticLauncher.class);
    private final FantasticLauncher activity = controller.get();

    /**
     * Thrown from checkExit so that System.exit unwinds back to quitStatus instead of ending the
     * test JVM; SecurityException is the unchecked type checkExit may throw.
     */
    private static class ExitException extends SecurityException {
        final int status;

        ExitException(int status) {
            this.status = status;
        }
    }

    /**
     * Grants the permission for the whole app, so the launcher finds it held the next time it
     * checks, for example on the resume in settingsOpenAndReturn.
     */
    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
    }

    /**
     * true makes a denial answer with the rationale dialog, and false with the never-ask dialog
     * that opens settings, as answerToRequest checks.
     */
    private void recommendRationale(boolean recommend) {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION, recommend);
    }

    /** The dialog that the step showed, or null when it showed none */
    private static AlertDialog shownBy(Runnable step) {
        // Counting first means a dialog left over from an earlier step is not returned. For
        // example, 1 shown before and 2 after gives index 1, while 1 and 1 gives null.
        int before = ShadowDialog.getShownDialogs().size();
        step.run();
        // Dialogs posted to the main looper only appear after it idles; without this the count
        // would not change yet.
        idleMainLooper();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        return shown.size() == before ? null : (AlertDialog) shown.get(shown.size() - 1);
    }

    /** Android's answer: the request was denied */
    private AlertDialog deny() {
        // Code 1 is the request code launchWithoutPermission expects the launcher to use;
        // answerToRequest shows that other codes take the refusal path.
        return shownBy(() -> activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] {PERMISSION_DENIED}));
    }

    private static String messageOf(AlertDialog dialog) {
        // Passes null through so that assertEquals against a missing dialog fails with a message
        // instead of a NullPointerException.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private void click(AlertDialog dialog, int button) {
        // Idling runs whatever the click posted, such as a permission request, an activity start
        // or an exit, before the test asserts.
        dialog.getButton(button).performClick();
        idleMainLooper();
    }

    private String startedActivity() {
        // getNextStartedActivity removes the intent from the queue, so a second call gives null
        // unless something was started again.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private String rationale() {
        // Builds the expected text from the same resource with the app label as the argument, so
        // the test follows the resource's wording.
        return activity.getString(R.string.PERM_RATIONALE, "Fantastic Launcher");
    }

    private String neverAsk() {
        return activity.getString(R.string.PERM_NEVERASK, "Fantastic Launcher");
    }

    @Test
    public void launchWithoutPermissionShowsRationaleAndOkRequestsPermission() {
        AlertDialog dialog = shownBy(controller::setup);

        assertTrue(ShadowLog.getLogsForTag("Fantastic Launcher").stream().anyMatch(log -> log.msg.equals("Launch!")));
        assertNull(startedActivity());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Permission required", shadowOf(dialog).getTitle());
        assertEquals("Fantastic Launcher needs to read your storage to load the game.", messageOf(dialog));
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("Quit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Wrapped in List.of because arrays compare by identity, not by contents.
        assertEquals(List.of(PERMISSIONS), List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void launchWithPermissionStartsGame() {
        grant();

        assertNull(shownBy(controller::setup));
        assertEquals(GAME, startedActivity());

        // Started once, and coming back from the game does not start it again
        controller.pause().resume();
        assertNull(startedActivity());
    }

    @Test
    public void literalManifestLabelNamesTheApp() {
        // With labelRes at 0 the label comes from nonLocalizedLabel, so the message must use the
        // literal label and not the resource.
        RuntimeEnvironment.getApplication().getApplicationInfo().labelRes = 0;
        RuntimeEnvironment.getApplication().getApplicationInfo().nonLocalizedLabel = "Literal Game";

        assertEquals(activity.getString(R.string.PERM_RATIONALE, "Literal Game"), messageOf(shownBy(controller::setup)));
    }

    @Test
    public void answerToRequest() {
        controller.setup();

        recommendRationale(true);
        assertEquals(rationale(), messageOf(deny()));

        recommendRationale(false);
        // Same refusal, but with no rationale recommended the launcher must switch to the
        // never-ask dialog.
        assertEquals(neverAsk(), messageOf(deny()));

        int[] granted = {PERMISSION_GRANTED};
        // A grant reported under request code 2 is still treated as a refusal, and rationale is
        // still false, so the never-ask dialog shows.
        assertEquals(neverAsk(), messageOf(shownBy(() -> activity.onRequestPermissionsResult(2, PERMISSIONS, granted))));
        // Empty arrays under code 1, an answer that holds no results, are also treated as a
        // refusal.
        assertEquals(neverAsk(), messageOf(shownBy(() -> activity.onRequestPermissionsResult(1, new String[0], new int[0]))));
        assertNull(startedActivity());

        // Only code 1 with a matching grant shows no dialog and starts the game.
        assertNull(shownBy(() -> activity.onRequestPermissionsResult(1, PERMISSIONS, granted)));
        assertEquals(GAME, startedActivity());
    }

    @Test
    public void settingsOpenAndReturn() {
        controller.setup();
        recommendRationale(false);
        AlertDialog dialog = deny();
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Permission required", shadowOf(dialog).getTitle());
        assertEquals("Open settings", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("Quit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI names this app's own package, so settings opens on its details page.
        assertEquals("package:com.TalveNex.launcher", settings.getDataString());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Still missing on return: the settings dialog once per visit
        AlertDialog again = shownBy(() -> controller.pause().resume());
        assertEquals(neverAsk(), messageOf(again));
        // A second return without another settings visit shows nothing, which is the
        // once-per-visit rule.
        assertNull(shownBy(() -> controller.pause().resume()));
        assertNull(startedActivity());

        // Granted on the next visit: the game starts on return
        click(again, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        grant();
        controller.pause().resume();
        assertEquals(GAME, startedActivity());
    }

    private int quitStatus(AlertDialog dialog) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Left empty so that every other permission check, including the call in finally that
            // restores the previous manager, passes and only exit is blocked.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitException(status);
            }
        });
        try {
            click(dialog, DialogInterface.BUTTON_NEGATIVE);
            // -1 means Quit never called System.exit, so assertEquals(1, ...) fails.
            return -1;
        } catch (ExitException e) {
            return e.status;
        } finally {
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void quitOnEitherDialogEndsTheApp() {
        AlertDialog rationale = shownBy(controller::setup);
        assertEquals(1, quitStatus(rationale));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // Cleared so that the next wasKilled check only reflects the second dialog's Quit.
        ShadowProcess.clearKilledProcesses();
        recommendRationale(false);
        assertEquals(1, quitStatus(deny()));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void sendUnityResponseReachesTheGameReceiver() {
        // A static call that needs no activity; the stub UnityPlayer logs it as gameObject.method:
        // message under the tag UnityPlayer.
        FantasticLauncher.SendUnityResponse("hello");

        assertEquals("AndroidMessageReceiver.ReceiveMessage: hello", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
    }
}
