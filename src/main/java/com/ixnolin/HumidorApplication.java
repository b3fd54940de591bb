package com.ixnolin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Tells every screen when the app goes to the background and comes back, through the app
 * life-cycle broadcast that they listen to. Started activities are counted: the last one stopping
 * means background, an activity starting after that means foreground.
 */
public class HumidorApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private int startedActivities = 0;
    private boolean inBackground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        if (inBackground) {
            inBackground = false;
            sendLifeCycleBroadcast(SafeUtils.Broadcasts.APP_ENTERED_FOREGROUND);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        if (startedActivities == 0) {
            inBackground = true;
            sendLifeCycleBroadcast(SafeUtils.Broadcasts.APP_ENTERED_BACKGROUND);
        }
    }

    private void sendLifeCycleBroadcast(int type) {
        Intent intent = new Intent(SafeUtils.IntentFilters.APP_LIFECYCLE);
        intent.putExtra("broadcast_type", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
