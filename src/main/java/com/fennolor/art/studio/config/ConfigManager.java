package com.fennolor.art.studio.config;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * App settings. The shop's server address is the setting "server_url" (e.g.
 * "http://127.0.0.1:8080"); no address is fixed in code.
 */
public class ConfigManager {
    public static final String KEY_SERVER_URL = "server_url";
    private static final ConfigManager INSTANCE = new ConfigManager();

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public String getServerUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_SERVER_URL, null);
    }
}
