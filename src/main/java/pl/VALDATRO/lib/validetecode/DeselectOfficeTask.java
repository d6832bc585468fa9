/*
 * Calls the deselect-office service with four string arguments in the background and passes the
 * raw result to the main and settings screens, whichever are attached; both receive it when both
 * are set.
 */
package pl.VALDATRO.lib.validetecode;

import android.os.AsyncTask;

import pl.VALDATRO.lib.Network;
import pl.VALDATRO.lib.activity.MainActivity;
import pl.VALDATRO.lib.activity.SettingsActivity;

public class DeselectOfficeTask extends AsyncTask<String, Void, String> {

    public MainActivity ma;
    public SettingsActivity sa;

    @Override
    protected String doInBackground(String... data) {
        return Network.callDeselectOffice(data[0], data[1], data[2], data[3]);
    }

    @Override
    protected void onPostExecute(String result) {
        if(ma!=null) {
            ma.WSResult(result);
        }

        if(sa!=null) {
            sa.WSResult(result);
        }
    }
}
