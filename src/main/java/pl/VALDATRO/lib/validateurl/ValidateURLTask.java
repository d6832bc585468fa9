/*
 * Validates a URL with three string arguments in the background and hands the result to the
 * attached settings or office-selection screen, first running a named action on the activity when
 * one is set.
 */
package pl.VALDATRO.lib.validateurl;

import android.app.Activity;
import android.os.AsyncTask;

import pl.VALDATRO.lib.Network;
import pl.VALDATRO.lib.activity.MainActivity;
import pl.VALDATRO.lib.activity.SelectOfficeActivity;
import pl.VALDATRO.lib.activity.SettingsActivity;

public class ValidateURLTask extends AsyncTask<String, Void, String> {
    MainActivity ma;
    public SettingsActivity sa;
    public SelectOfficeActivity so;
    public Activity activity;
    public String action;
    String url;

    @Override
    protected String doInBackground(String... data) {
        // Kept so that onPostExecute can pass the URL that was checked to the settings screen.
        url = data[0];
        return Network.callValidateURLTask(data[0], data[1], data[2], activity, action);
    }


    @Override
    protected void onPostExecute(String result) {
        // When both action and activity are set, activity must be a MainActivity, as the cast
        // requires.
        if(action != null && activity != null)((MainActivity)activity).RunAction(action);
        if(sa != null) sa.OnValidateURLTaskResult(result, url);
        if(so != null) so.OnValidateURLTaskResult(result);
    }
}
