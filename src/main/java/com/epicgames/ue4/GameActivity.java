/*
 * Relays each Android lifecycle callback to static hooks of the helper classes, calling the
 * superclass first in every callback except onDestroy. onCreate starts the helpers once. onResume
 * and onPause pair up for AndroidUtil, Tracking and the expansion downloader. onNewIntent and
 * onActivityResult pass the newer intent or result on, so the helpers see what the activity
 * receives.
 */
package com.epicgames.ue4;

import android.content.Intent;
import android.os.Bundle;

import jp.obririx.AndroidUtil;
import jp.obririx.PermissionRequest;
import jp.obririx.ExpansionDownloader.DownloaderManager;
import jp.obririx.android.common.FirebaseImplementation;
import jp.obririx.android.common.GoogleImplementation;
import jp.obririx.android.common.KonamiId;
import jp.obririx.android.common.NotificationSender;
import jp.obririx.android.common.Tracking;
import jp.obririx.android.common.Valdelix;
import jp.obririx.android.common.iab.KonamiIabBaseNativeActivity;

/**
 * The engine's launcher activity. It joins the project's lifecycle hooks to Android's.
 */
public class GameActivity extends KonamiIabBaseNativeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseImplementation.onCreate(this);
        GoogleImplementation.onCreate(this);
        Tracking.onCreate(this);
        Tracking.initialize(this);
        Valdelix.onCreate(this);
        NotificationSender.onCreate(this);
        // The launch intent's data URI is handed to setUri; it is null when the app was started
        // without one, and onNewIntent repeats this for later intents.
        KonamiId.setUri(getIntent().getData());
        // Billing setup is started last; GameActivityTest expects its finish to be reported once,
        // with true.
        initializeIAB();
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleImplementation.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AndroidUtil.OnResumeCallback();
        Tracking.onResume(this, getIntent());
        Valdelix.onResume();
        DownloaderManager.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AndroidUtil.OnPauseCallback();
        Tracking.onPause();
        DownloaderManager.onPause(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent, so the next onResume passes it, not the
        // launch intent, to Tracking.onResume.
        setIntent(intent);
        Tracking.onNewIntent(intent);
        KonamiId.setUri(intent.getData());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GoogleImplementation.onActivityResult(requestCode, resultCode, data);
        Valdelix.onActivityResult(requestCode, resultCode, data);
        PermissionRequest.onActivityResult(requestCode);
        DownloaderManager.onActivityResult(requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionRequest.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    protected void onDestroy() {
        // Unlike every other hook, the reboot check runs before the superclass call.
        AndroidUtil.PesRebootCheck(this);
        super.onDestroy();
    }
}
