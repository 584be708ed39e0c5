/*
 * Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent): the analytics service
 * and its online configuration server can't be had here. Events are only logged, and the online
 * parameters are read from the app's SharedPreferences file "umeng_online_config".
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

    static final String TAG = "MobclickAgent";

    /**
     * The SharedPreferences file that holds the online parameters, one string per key.
     */
    public static final String ONLINE_CONFIG = "umeng_online_config";

    public static void onEvent(Context context, String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.i(TAG, "event " + eventId + " " + label);
    }

    public static void onPause(Context context) {
        Log.i(TAG, "pause " + context.getClass().getSimpleName());
    }

    public static void onResume(Context context) {
        Log.i(TAG, "resume " + context.getClass().getSimpleName());
    }

    /**
     * There is no server to fetch from: the stored parameters stay as they are.
     */
    public static void updateOnlineConfig(Context context) {
        Log.i(TAG, "updateOnlineConfig: no online config server, stored parameters kept");
    }

    /**
     * @return the online parameter stored under the key, "" when none is stored
     */
    public static String getConfigParams(Context context, String key) {
        return context.getSharedPreferences(ONLINE_CONFIG, Context.MODE_PRIVATE).getString(key, "");
    }
}
