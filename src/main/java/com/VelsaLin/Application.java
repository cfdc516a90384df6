/*
 * Sets up the app's entry point so the Platform layer checks the OBB directly, then handles the
 * external-storage permission flow. When write permission is granted, or the user returns from the
 * app's settings page, it makes sure the game folder named by app_name_en exists with resource and
 * update subfolders, then restarts the OBB downloader through Platform.GlobalPlatform. A denied
 * permission shows a dialog whose buttons either end the process or open the app's system settings
 * page for a result, which leads back into onActivityResult.
 */
package com.VelsaLin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.multidex.MultiDex;

import com.lead.testw2.and.fr.R;

import java.io.File;

import platform.Platform;

public class Application extends com.zenravio.s80.Application{

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs multidex right after the base context is attached, so classes in secondary dex
        // files can load before onCreate runs.
        MultiDex.install(this);
    }

    /**
     * Request code for the settings page opened by startAppSettings; onActivityResult matches on
     * it.
     */
    private static final int OPEN_SETTING_ACTIVITY_CODE = 47779;
    /**
     * Request code matched in doNext to tell the storage permission reply apart from other
     * permission replies.
     */
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 37779;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate so the flag is already in place for whatever the superclass
        // does while it is created.
        Platform.startObbCheckDirectly = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // resultCode is not checked, so returning from settings always tries the folder setup
            // and restarts the downloader. The subfolders are only made when the top folder is
            // missing. Any exception is swallowed so that super.onActivityResult still runs.
            if (requestCode == OPEN_SETTING_ACTIVITY_CODE) {
                File file = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name_en));
                if (!file.exists()) {
                    file.mkdir();
                    new File(file, "resource").mkdir();
                    new File(file, "update").mkdir();
                }
                Platform.GlobalPlatform.restartOBBDownloader();
            }
            else if (requestCode == OPEN_SETTING_ACTIVITY_CODE) {
                File file = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name_en));
                if (!file.exists()) {
                    file.mkdir();
                    new File(file, "resource").mkdir();
                    new File(file, "update").mkdir();
                }
                Platform.GlobalPlatform.restartOBBDownloader();
            }
        }
        catch (Exception e){

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        doNext(requestCode, grantResults);
    }


    /**
     * Handles only the storage request code. On a grant it runs the same folder setup and
     * downloader restart as returning from settings, and on a denial it shows the
     * missing-permission dialog.
     */
    private void doNext(int requestCode, int[] grantResults){
        if(requestCode == WRITE_EXTERNAL_STORAGE_REQUEST_CODE){
            // An empty grantResults array, as on a cancelled request, falls to the else branch and
            // counts as a denial.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                try {
                    File file = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name_en));
                    if (!file.exists()) {
                        file.mkdir();
                        new File(file, "resource").mkdir();
                        new File(file, "update").mkdir();
                    }
                    Platform.GlobalPlatform.restartOBBDownloader();
                } catch (Exception e) {
                }
            } else {
                showMissingPermissionDialog();
            }
        }
    }

    public void showTips(CharSequence text){
        showMissingPermissionDialog();
    }

    private void showMissingPermissionDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog b = builder.create();
        builder.setMessage(getString(R.string.no_permission));

        builder.setNegativeButton(getString(R.string.app_info_n), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                b.dismiss();
                // Ends the whole process rather than just closing the dialog, so the app cannot go
                // on without the permission.
                System.exit(0);
            }
        });

        builder.setPositiveButton(getString(com.example.sdk_lib.R.string.action_settings), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The settings page is opened for a result, so leaving it lands in
                // onActivityResult with OPEN_SETTING_ACTIVITY_CODE.
                startAppSettings();
            }
        });

        builder.show();
    }

    /**
     * Its button relaunches the app from the package's launch intent, with CLEAR_TOP so activities
     * above the launch one are removed.
     */
    private void showRestartDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.create();
        builder.setMessage(getString(R.string.no_permission));

        builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent mStartActivity = getBaseContext().getPackageManager().
                        getLaunchIntentForPackage(getBaseContext().getPackageName());

                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mStartActivity);
            }
        });

        builder.show();
    }

    /**
     * Opens this package's system details page, where the user can grant storage permission by
     * hand.
     */
    public void startAppSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, OPEN_SETTING_ACTIVITY_CODE);
    }
}
