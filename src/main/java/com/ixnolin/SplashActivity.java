/*
 * Shows the splash image for two seconds, then routes once: to the privacy screen while
 * PrefsHelper says it should be shown, otherwise to SyncLoadActivity for a remembered device, or
 * to device selection. PrefsHelper.init in onCreate runs before the delayed Runnable reads the
 * preferences.
 */
package com.ixnolin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

public class SplashActivity extends AppCompatActivity
{
    private Context context = this;
    /**
     * Created on the thread that constructs the activity, the main thread, so moveOn runs on the
     * UI thread.
     */
    private Handler handler = new Handler();
    private Runnable moveOn = new Runnable()
    {
        @Override
        public void run()
        {
            // Clears anything else still pending on this handler before leaving.
            handler.removeCallbacksAndMessages(null);
            if (PrefsHelper.getInstance().shouldShowPrivacy())
            {
                Intent intent = new Intent(context, PrivacyActivity.class);
                startActivity(intent);
                finish();
            }
            else
            {
                String lastMac = PrefsHelper.getInstance().getLastDevice();
                // A demo user goes to device selection even when a device is remembered.
                if (!lastMac.equals("none") && !CurrentUser.isDemo())
                {
                    Intent intent = new Intent(context, SyncLoadActivity.class);
                    intent.putExtra("is_syncing", true);
                    intent.putExtra("previous_mac", lastMac);
                    intent.putExtra("should_connect", false);
                    startActivity(intent);
                    finish();
                }
                else
                {
                    Intent intent = new Intent(context, DeviceSelectActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ImageView image = findViewById(R.id.img_splash);
        Glide.with(context).load(R.drawable.main_splash_with_logo).into(image);
        // Must come before any PrefsHelper.getInstance() call, here the one in moveOn two seconds
        // later.
        PrefsHelper.init(context);
        handler.postDelayed(moveOn, 2000);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        System.out.println("sa_pause");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        System.out.println("sa_on resume");
    }

    /**
     * A splash that closes before its 2 seconds, by Back or a rotation, routes nowhere; a
     * recreated splash posts its own.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        handler.removeCallbacks(moveOn);
    }

}
