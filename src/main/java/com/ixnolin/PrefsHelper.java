/*
 * Stores app-wide and per-device settings in one private SharedPreferences file through a single
 * shared instance, which init must create before getInstance returns anything but null. Per-device
 * values use keys built from the MAC address, with colons turned into underscores, plus a suffix.
 * Global values use fixed keys. Every accessor re-fetches the preferences into the settings field
 * and writes with apply, so the next read sees a write at once. getHumidityOffset also moves a
 * legacy global offset key into the per-device key.
 */
package com.ixnolin;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    private final String FILE_NAME = "vaultek_humidor_settings";
    /**
     * Every accessor overwrites this field before using it, so it holds no state between calls.
     */
    private SharedPreferences settings;
    private final Context context;

    private PrefsHelper(Context context) {
        this.context = context.getApplicationContext();

    }

    private static PrefsHelper instance = null;

    /**
     * Only the first call builds the instance; later calls are ignored, even when given a
     * different context.
     */
    static void init(Context context) {
        if (instance == null)
            instance = new PrefsHelper(context.getApplicationContext());
    }

    /**
     * Returns null until init has run, so callers such as PrivacyActivity depend on init happening
     * first.
     */
    static PrefsHelper getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }


    void setDeviceNickName(String name, String mac) {
        // For mac "AA:BB:CC" the stored key is "AA_BB_CC_name"; a null mac throws
        // NullPointerException here.
        String macString = mac.replace(":", "_");
        settings = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(macString + "_name", name);
        editor.apply();
    }

    String getDeviceNickName(String mac) {
        String macString = mac.replace(":", "_");
        settings = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return settings.getString(macString + "_name", "none");
    }

    void setIsSetup(boolean isSetup, String mac) {
        String macString = mac.replace(":", "_");
        settings = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(macString + "_is_setup", isSetup);
        editor.apply();
    }

    boolean isSetup(String mac) {
        String macString = mac.replace(":", "_");
        settings = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(macString + "_is_setup", false);
    }

    void setThresholdType(String mac, int type) {
        String macString = mac.replace(":", "_");
        settings = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(macString + "_threshold_type", type);
        editor.apply();
    }

    int getThresholdType(String mac) {
        String macString = mac.replace(":", "_");
        settings = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // Falls back to type 1 when no type has been stored for this device.
        return settings.getInt(macString + "_threshold_type", 1);
    }


    void setLastDevice(String mac) {
        settings = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("last_device", mac);
        editor.apply();
    }

    String getLastDevice() {
        settings = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return settings.getString("last_device", "none");
    }

    void setScaleType(String value) {
        settings = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("scale_type", value);
        editor.apply();
    }

    String getScaleType() {
        settings = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return settings.getString("scale_type", "F");
    }

    void setShowPrivacy(boolean isSetup) {
        settings = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("show_privacy", isSetup);
        editor.apply();
    }

    boolean shouldShowPrivacy() {
        settings = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so the privacy screen keeps showing until setShowPrivacy(false) is
        // stored.
        return settings.getBoolean("show_privacy", true);
    }

    private void setAuth(String authCode) {
        settings = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("auth_code", authCode);
        editor.apply();
    }

    /**
     * Creates the auth code lazily: the first call stores a 12-character Helper.randomString
     * result, and later calls return that stored value. A stored value of exactly "none" is
     * treated as missing and replaced.
     */
    String getAuth() {
        settings = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        String authCode = settings.getString("auth_code", "none");
        if (authCode.equals("none")) {
            authCode = Helper.randomString(12);
            setAuth(authCode);
        }
        return authCode;
    }

    void setHumidityOffset(int offset, String mac) {
        String macString = mac.replace(":", "_");
        settings = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Unlike the other per-device keys, this one has no underscore before the suffix, for
        // example "AA_BBhumidity_offset"; getHumidityOffset reads the same form.
        editor.putInt(macString + "humidity_offset", offset);
        editor.apply();

        // Keep the current device's sensor offset in sync.
        CurrentUser.getDevice().sensor.humidity_offset.set(offset);
    }

    /**
     * Reads the per-device offset, defaulting to 0. Any legacy global humidity_offset value is
     * first copied into this device's key and the global key is deleted, so the move happens once.
     */
    int getHumidityOffset(String mac) {
        String macString = mac.replace(":", "_");
        settings = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (ifKeyExists("humidity_offset")){
            // Passing macString in place of mac builds the same key, because its colons are
            // already replaced; this call also updates the current device's sensor offset.
            setHumidityOffset(getOldHumidityOffset(), macString);
            removeKey("humidity_offset");
        }
        // apply updates the in-memory preferences at once, so this read already sees the migrated
        // value.
        return settings.getInt(macString + "humidity_offset", 0);
    }

    private int getOldHumidityOffset() {
        settings = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return settings.getInt("humidity_offset", 0);
    }

    private boolean ifKeyExists(String key) {
        settings = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return settings.contains(key);
    }

    private void removeKey(String key){
        settings = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.apply();
    }



}
