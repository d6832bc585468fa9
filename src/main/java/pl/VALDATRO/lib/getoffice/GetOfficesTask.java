/*
 * Fetches the office list with two string arguments and hands it to the settings screen, if one is
 * attached, from doInBackground itself, so on the worker thread; the result string is always empty
 * and onPostExecute does nothing.
 */
package pl.VALDATRO.lib.getoffice;

import android.os.AsyncTask;

import java.util.ArrayList;

import pl.VALDATRO.lib.Network;
import pl.VALDATRO.lib.Office;
import pl.VALDATRO.lib.activity.SettingsActivity;

public class GetOfficesTask extends AsyncTask<String, Void, String> {

    public SettingsActivity sa;

    @Override
    protected String doInBackground(String... data) {
        ArrayList<Office> offices=Network.callGetOfficesTask(data[0], data[1]);
        if(sa!=null) {
            sa.setOffices(offices);
        }
        return "";
    }



    @Override
    protected void onPostExecute(String result) {

    }
}
