/*
 * Wraps the app's default SharedPreferences in static getters and setters whose keys all share one
 * prefix. Writes go through apply(), so the in-memory values change at once and reach disk later.
 * Some setters do more than store a value. setURL deletes the saved splash image and starts a new
 * download when the address changes to a non-empty one, and setDemo(true) clears the splash and
 * the office. getGCM fetches the Firebase token on its first read and caches it, and setGCM
 * overwrites it from the token-refresh service.
 */
package pl.VALDATRO.lib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;

import pl.VALDATRO.lib.activity.SplashActivity;
import pl.VALDATRO.lib.push.MyFirebaseInstanceIDService;

public class PrefManager {

    /**
     * The key constants are public, static and not final. Each is built from PREFS_KEY once, at
     * class initialisation, so reassigning PREFS_KEY later does not change the other keys.
     */
    public static String PREFS_KEY = "pl.valdatro.demo";
    public static String ADDRESS_KEY = PREFS_KEY + ".url";
    public static String DEMO_KEY = PREFS_KEY + ".demo";
    public static String OFFICE_KEY = PREFS_KEY + ".office";
    public static String CODE_KEY = PREFS_KEY + ".code";
    public static String SPLASH_KEY = PREFS_KEY + ".splash";
    public static String CONFIGURED_KEY = PREFS_KEY + ".configured";
    public static String PUSH_KEY = PREFS_KEY + ".pushDeviceId";
    public static String REPORTENABLE_KEY = PREFS_KEY + ".reportEnable";


    /**
     * Every reader here uses the activity's default preferences file. setGCM and setReportEnable
     * build their editors directly but target the same default file.
     */
    private static SharedPreferences getPrefs(Activity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * True both when no code was ever stored (null default) and when an empty string was stored,
     * as showCode in MainActivity does.
     */
    public static boolean isCodeEmpty(Activity activity) {
        String code = getCode(activity);
        return  ((code == null) || (code.length() == 0));
    }

    public static String getCode(Activity activity) {
        SharedPreferences prefs = getPrefs(activity);
        return prefs.getString(CODE_KEY, null);
    }

    public static void setCode(Activity activity, String value) {
        SharedPreferences prefs = getPrefs(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CODE_KEY, value);
        editor.apply();
    }

    public static boolean getDemo(Activity activity) {
        SharedPreferences prefs = getPrefs(activity);
        return prefs.getBoolean(DEMO_KEY, false);
    }

        /**
         * Turning demo on first removes the splash image and clears the office, then stores the
         * flag. Turning it off only stores the flag.
         */
        public static void setDemo(Activity activity, boolean value) {
            if (value) {
                DeleteSplash(activity);
                setOffice(activity,null);
            }

            SharedPreferences prefs = getPrefs(activity);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(DEMO_KEY, value);
            editor.apply();
    }

    public static void setIsConfigured(Activity activity, boolean value) {
        SharedPreferences prefs = getPrefs(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(CONFIGURED_KEY, value);
        editor.apply();
    }
    
    public static boolean getIsConfigured(Activity activity) {
        SharedPreferences prefs = getPrefs(activity);
        return prefs.getBoolean(CONFIGURED_KEY, false);
    }
    
        /**
         * Clears SPLASH_KEY only when a file object came back, so the stored splash value and the
         * file are removed together.
         */
        private static void DeleteSplash(Activity activity) {
            File imgFile = ImageDownloaderTask.getFile(activity);
            if (imgFile != null) {
                imgFile.delete();
                setSplash(activity, null);        
            }
    }


    static public String getURL(Activity activity) {
        SharedPreferences prefs = getPrefs(activity);
        return prefs.getString(ADDRESS_KEY, null);
    }

    public static String getURLHttp(Activity activity) {
        return httpAddress(getURL(activity));
    }

    // An address typed without a scheme is taken as http://www.<address>
    public static String httpAddress(String url) {
        if ((url != null) && (!url.isEmpty()) && (!url.startsWith("http"))) {
            url = "http://www." + url;
        }
        
        return url;
    }
    
    public static void setURL(Activity activity, String value) {
        
        String old = getURL(activity);
        
        // Does nothing when the same address is stored again, so an unchanged address never
        // triggers a second splash download.
        if ((old == null)||(!old.equals(value))) {

            
            // A null or empty address is still stored, but it starts no download.
            boolean downloadImage = (value!=null) && (!value.isEmpty());

            SharedPreferences prefs = getPrefs(activity);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString(ADDRESS_KEY, value);
            editor.apply();

            if (downloadImage) {
                // Reading the value back works at once because apply() has already updated the
                // in-memory map. The read also adds the http prefix.
                String url = getURLHttp(activity);
                
                if (url != null) {

                    // The old splash is removed before the download so a stale image for the
                    // previous server is not kept.
                    DeleteSplash(activity);
                    SplashActivity.DownloadSplash(url, activity);
                }
            }
        }
    }
    
     public static void setSplash(Activity activity, String value) {
        SharedPreferences prefs = getPrefs(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SPLASH_KEY, value);
        editor.apply();
    }

    public static String getSplash(Activity activity) {
        SharedPreferences prefs = getPrefs(activity);
        return prefs.getString(SPLASH_KEY, null);
    }

    static public String getOffice(Activity activity) {
        SharedPreferences prefs = getPrefs(activity);
        return prefs.getString(OFFICE_KEY, null);
    }

    public static void setOffice(Activity activity, String value) {
        SharedPreferences prefs = getPrefs(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(OFFICE_KEY, value);
        editor.apply();
    }

    /**
     * Lazily caches the Firebase token. If getToken returns null, putString(null) removes the key,
     * so the next call fetches again instead of caching the null.
     */
    public static String getGCM(Activity activity) {

        SharedPreferences prefs = getPrefs(activity);
        String gcm =  prefs.getString(PUSH_KEY, null);

        if (gcm == null) {
            gcm =  FirebaseInstanceId.getInstance().getToken();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PUSH_KEY, gcm);
            editor.apply();
        }

        return gcm;
    }

    /**
     * Takes the token-refresh service instead of an Activity and writes through its application
     * context.
     */
    public static void setGCM(MyFirebaseInstanceIDService myFirebaseInstanceIDService,String refreshedToken) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(myFirebaseInstanceIDService.getApplicationContext()).edit();
        editor.putString(PUSH_KEY, refreshedToken);
        editor.apply();
    }

    public static void setReportEnable(Activity act, int reportEnable) {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(act).edit();

        editor.putInt(REPORTENABLE_KEY, reportEnable);
        editor.apply();
    }

    /**
     * The stored value drives MainActivity: 2 hides the report menu entry, and ShowReport opens
     * the report screen only for 1.
     */
    public static int getReportEnable(Activity activity) {
        SharedPreferences prefs = getPrefs(activity);
        return prefs.getInt(REPORTENABLE_KEY, 1);   //1 - nie ustawione (domyslnie enable)
    }

}
