/*
 * Checks a code with five string arguments in the background and forwards the result to the
 * attached main and settings screens.
 */
package pl.VALDATRO.lib.validetecode;

import android.os.AsyncTask;

import pl.VALDATRO.lib.Network;
import pl.VALDATRO.lib.activity.MainActivity;
import pl.VALDATRO.lib.activity.SettingsActivity;

public class ValidateCodeTask extends AsyncTask<String, Void, String> {

    public MainActivity ma;
    public SettingsActivity sa;

    @Override
    protected String doInBackground(String... data) { return Network.callValidateCodeTask(data[0], data[1], data[2], data[3], data[4]); }

    @Override
    protected void onPostExecute(String result) {
        // A result of exactly "false" is dropped, so neither screen is called; null and any other
        // string pass through.
        if(!"false".equals(result)) {
            if (ma != null) {
                ma.WSResult(result);
            }

            if (sa != null) {
                sa.WSResult(result);
            }
        }
    }
}
