package pl.VALDATRO.lib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * The app's state, worked out from what PrefManager holds: demo until a server is chosen, then
 * waiting for the access code, then ready to use.
 */
public class Application extends android.app.Application {

    public enum ApplicationState { ReadyToUse, Demo, WaitingForCode }

    public static String UUID_KEY = PrefManager.PREFS_KEY + ".uuid";

    private static Application instance;
    private ApplicationState applicationState = ApplicationState.Demo;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Application getInstance() {
        return instance;
    }

    // Made once and kept in the preferences, so the device keeps its id across starts.
    public static String getUUID(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String uuid = prefs.getString(UUID_KEY, null);

        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(UUID_KEY, uuid).apply();
        }
        return uuid;
    }

    public void setApplicationStateInternal(Activity activity) {
        String url = PrefManager.getURL(activity);

        if (PrefManager.getDemo(activity) || (url == null) || url.isEmpty()) {
            applicationState = ApplicationState.Demo;
        } else if (PrefManager.isCodeEmpty(activity)) {
            applicationState = ApplicationState.WaitingForCode;
        } else {
            applicationState = ApplicationState.ReadyToUse;
        }
    }

    public ApplicationState getApplicationState() {
        return applicationState;
    }
}
