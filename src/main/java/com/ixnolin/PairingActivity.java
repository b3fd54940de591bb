/*
 * Introductory pairing screen that loads its picture with Glide. Its Continue button opens device
 * selection and finishes this activity, so going back does not return here.
 */
package com.ixnolin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

public class PairingActivity extends AppCompatActivity {

    private Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pairing);
        Button btnContinue = findViewById(R.id.btn_pairing_continue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent uses PairingActivity.this because inside the anonymous listener, this
                // refers to the listener rather than the activity.
                Intent selectIntent = new Intent(PairingActivity.this,DeviceSelectActivity.class);
                startActivity(selectIntent);
                finish();
            }
        });
        ImageView logo = findViewById(R.id.img_pairing);
        Glide.with(context).load(R.drawable.pairing).into(logo);
    }
}
