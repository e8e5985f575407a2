package com.TalveNex.launcher;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import ru.lenovo.banner_2;

/**
 * Entry activity that gates the Unity game behind the storage read permission. It starts
 * UnityPlayerActivity once the permission is granted, and otherwise cycles through the rationale
 * and settings dialogs until the user grants it or quits.
 */
public class FantasticLauncher extends Activity {

    /**
     * STATIC VARIABLES
     */
    private static final String UNITY_RECEIVER_NAME = "AndroidMessageReceiver";
    private static final String UNITY_RECEIVER_METHOD = "ReceiveMessage";

    /**
     * CLASS VARIABLES
     */
    private final String[]  PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE};
    private final int       ALL_PERMISSIONS_CALLBACK_ID = 1;

    /**
     * Set when the user is sent to the app settings screen, so onResume knows to start the game,
     * or to show the denial dialog again if the permission is still missing, on return. It is
     * cleared there, so this happens once per visit.
     */
    private boolean mVisitedSettings = false;

    /**
     * Starts the game if all permissions are granted, otherwise explains why they are needed
     */
    private void CheckPermissions()
    {
        if (HasPermissions())
            StartGame();
        else
            ShowRationale();

    }

    /**
     * Gets the name of the current application
     *
     * @return Application name
     */
    private String GetApplicationName()
    {
        final ApplicationInfo applicationInfo = getApplicationInfo();
        final int labelId = applicationInfo.labelRes;

        // labelRes is 0 when the manifest label is a literal string rather than a resource, so the
        // literal is read from nonLocalizedLabel instead.
        if (labelId == 0)
            return applicationInfo.nonLocalizedLabel.toString();

        return getString(labelId);
    }

    /**
     * Checks for a single permission
     * @param permission
     *          Manifest permission to check
     * @return
     *          True if has permission, False otherwise
     */
    private boolean HasPermission(String permission)
    {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Check that we have all the required permissions
     * @return
     *          True if all permissions have been granted, False otherwise
     */
    private boolean HasPermissions()
    {
        boolean hasAll = true;

        for (String permission : PERMISSIONS) {
            // Each pass overwrites the result and breaks at the first missing permission. An empty
            // list yields true.
            hasAll = HasPermission(permission);

            if (!hasAll)
                break;
        }

        return hasAll;
    }

    /**
     * Called when permission requests have been denied
     */
    private void OnPermissionsDenied()
    {

        // Android stops recommending a rationale once the user picks "don't ask again". After
        // that, a request fails without prompting, so only the settings screen can grant the
        // permission.
        if (ShouldShowRationales())
            ShowRationale();
        else {
            Log.d("Fantastic Launcher", "Permissions Denied");

            new AlertDialog.Builder(this).setCancelable(false).setTitle(getString(R.string.PERM_REQ))
                    .setMessage(getString(R.string.PERM_NEVERASK, GetApplicationName()))
                    .setPositiveButton(getString(R.string.OPEN_SETTINGS), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mVisitedSettings = true;
                            Intent settingsIntent = new Intent();
                            settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The settings screen is launched with NEW_TASK, so it opens in its
                            // own task.
                            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                            dialog.dismiss();
                            startActivity(settingsIntent);
                        }
                    })
                    .setNegativeButton(getString(R.string.QUIT), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Quit();
                        }
                    }).create().show();
        }

    }

    /**
     * Called when permission requests have been granted
     */
    private void OnPermissionsGranted()
    {
        Log.d("Fantastic Launcher", "Permissions Granted");

        StartGame();
    }

    /**
     * Kills the Activity and Application
     */
    private void Quit()
    {
        // Sends the task to the back before killing the process, so the exit is not shown as a
        // closing screen.
        moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    /**
     * Executes the Permission Request query
     */
    private void RequestPermissions()
    {
        // The outcome arrives in onRequestPermissionsResult under this request code.
        ActivityCompat.requestPermissions(this, PERMISSIONS, ALL_PERMISSIONS_CALLBACK_ID);
    }

    /**
     * Sends a message to Unity
     * @param message
     *      Message body to send to unity receiver
     */
    public static void SendUnityResponse(String message)
    {
        Log.d("Fantastic Launcher", "Sending Unity: " + message);

        // Delivered to the ReceiveMessage method of the GameObject named AndroidMessageReceiver.
        // That object must exist in the loaded scene to receive it.
        UnityPlayer.UnitySendMessage(UNITY_RECEIVER_NAME, UNITY_RECEIVER_METHOD, message);
    }

    /**
     * Checks to see if Android recommends showing a rationale dialog
     * @param permission
     *          Manifest permission to check
     * @return
     *          True if rationale dialog is recommended, False otherwise
     */
    private boolean ShouldShowRationale(String permission)
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
    }

    /**
     * Checks to see if any permission requires a rationale dialog
     * @return
     *          True if rationale dialog is required, False otherwise
     */
    private boolean ShouldShowRationales()
    {
        boolean show = false;

        for (String permission : PERMISSIONS) {
            // Stops at the first permission that needs a rationale. An empty list yields false.
            show = ShouldShowRationale(permission);

            if (show)
                break;
        }

        return show;
    }

    /**
     * Shows a rationale dialog to explain to the user, what is going on
     */
    private void ShowRationale()
    {
        new AlertDialog.Builder(this).setCancelable(false).setTitle(getString(R.string.PERM_REQ))
                .setMessage(getString(R.string.PERM_RATIONALE, GetApplicationName()))
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RequestPermissions();
                    }
                }).setNegativeButton(getString(R.string.QUIT), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Quit();
                    }
                }).create().show();
    }

    /**
     * Starts the Unity Player
     */
    private void StartGame()
    {
        Intent intent = new Intent(this, UnityPlayerActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        banner_2.lenovo(this);

        super.onCreate(savedInstanceState);

        Log.d("Fantastic Launcher", "Launch!");

        CheckPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int request_id, @NonNull String[] permissions, @NonNull int[] results)
    {
        // Check if permissions granted
        if (request_id == ALL_PERMISSIONS_CALLBACK_ID && results.length > 0) {
            int permissionCount = 0;

            for (int result : results) {
                if (result == PackageManager.PERMISSION_GRANTED)
                    permissionCount++;
            }

            // Every requested permission must be granted. A partial grant, such as 1 of 2, counts
            // as a denial.
            if (permissionCount == results.length)
                OnPermissionsGranted();
            else
                OnPermissionsDenied();

        } else {
            // Reached for another request code or for empty results, which Android delivers when
            // the request is interrupted. Both are treated as a denial.
            OnPermissionsDenied();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only a return from the settings screen acts here, so granting the permission there
        // starts the game without another prompt. Other resumes (after the system prompt, or back
        // from the game) start nothing, as the game was already started.
        if (mVisitedSettings){
            mVisitedSettings = false;

            if (HasPermissions())
                StartGame();
            else
                OnPermissionsDenied();
        }
    }
}
