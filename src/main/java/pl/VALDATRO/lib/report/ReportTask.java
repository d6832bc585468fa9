/*
 * Sends a report built from seven string arguments on a background thread and routes the outcome
 * to whichever of three screens are attached. A thrown exception becomes the result "error" and,
 * when a ReportActivity is attached, also a dialog showing the stack trace.
 */
package pl.VALDATRO.lib.report;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import pl.VALDATRO.lib.Network;
import pl.VALDATRO.lib.activity.MainActivity;
import pl.VALDATRO.lib.activity.ReportActivity;
import pl.VALDATRO.lib.activity.SettingsActivity;

public class ReportTask extends AsyncTask<String, Void, String> {

    public MainActivity ma;
    public SettingsActivity sa;
    public ReportActivity reportActivity;

    @Override
    protected String doInBackground(String... data) {
        String s="";
        try {
            s = Network.report(data[0], data[1], data[2], data[3], data[4], data[5], data[6]);
        } catch (Exception e) {
            // The dialog is built here but shown through runOnUiThread, because doInBackground
            // runs off the main thread.
            if(reportActivity!=null) {
                final AlertDialog.Builder builder=new AlertDialog.Builder(reportActivity)
                        .setTitle("B\u0142\u0105d")
                        .setMessage(Log.getStackTraceString(e))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert);
                reportActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        builder.show();
                    }
                });
            }
            s="error";
        }
        return s;
    }

    @Override
    protected void onPostExecute(String result) {
        // Only an empty result counts as success for the report screen, while the other two
        // screens receive every result, including "error".
        if(reportActivity!=null && "".equals(result)) reportActivity.ReportOk();
        if(ma!=null) {
            ma.WSResult(result);
        }

        if(sa!=null) {
            sa.WSResult(result);
        }
    }
}
