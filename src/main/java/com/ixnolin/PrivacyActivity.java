/*
 * Shows a privacy screen with a background image and one button. The button records that the
 * screen was seen and moves on to PairingActivity.
 */
package com.ixnolin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

public class PrivacyActivity extends AppCompatActivity {
    /**
     * Shows the privacy screen with a button to continue to the pairing activity.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        ImageView imageView = findViewById(R.id.img_privacy);

        Glide.with(this)
                .load(R.drawable.privacy_bg_splash)
                .into(imageView);
        findViewById(R.id.btn_privacy_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storing false makes shouldShowPrivacy return false on later launches.
                PrefsHelper.getInstance().setShowPrivacy(false);

                Intent intent = new Intent(PrivacyActivity.this, PairingActivity.class);

                startActivity(intent);
                // Finishing removes this screen from the back stack, so Back from pairing does not
                // return here.
                finish();
            }
        });
    }


}
