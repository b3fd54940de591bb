/*
 * Small static utilities used by the activities for user messages, random strings and reading the
 * system location mode.
 */
package com.ixnolin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;
import android.widget.Toast;

import java.security.SecureRandom;

public class Helper {

    /**
     * 62 symbols, ten digits and both letter cases; randomString draws each character from here.
     */
    private static final  String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    /**
     * A single SecureRandom is shared by all calls.
     */
    private static SecureRandom rnd = new SecureRandom();

    static void makeToastLong(Context context, CharSequence text) {
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    /**
     * Shows a dialog whose only button closes it. The context must be able to host a dialog, as an
     * activity can.
     */
    static void userAlert(Context context, String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.alertDialog);
        builder.setMessage(text);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Each of the len characters is drawn uniformly from AB. For example, len 4 yields four such
     * characters, and len 0 yields an empty string.
     */
    static String randomString(int len){
        StringBuilder sb = new StringBuilder(len);
        for( int i = 0; i < len; i++ )
            sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );
        return sb.toString();
    }

    /**
     * Any mode other than off counts as enabled. If the setting cannot be read, it is treated as
     * off, so callers do not start a scan.
     */
    static boolean isLocationEnabled(Context context) {
        try {
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
        }
        catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
}
