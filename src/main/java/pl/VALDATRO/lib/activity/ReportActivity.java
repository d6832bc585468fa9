/*
 * Shows a three-field form and sends its text to the office server in a background ReportTask.
 * Along with the text go the stored server address, device id, push token and code. The task is
 * given this activity. ReportOk shows a confirmation dialog, and the form closes only when that
 * dialog's OK button is pressed.
 */
package pl.VALDATRO.lib.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import pl.VALDATRO.lib.Application;
import pl.VALDATRO.lib.PrefManager;
import pl.VALDATRO.lib.R;
import pl.VALDATRO.lib.report.ReportTask;

/**
 * The report form (Zgłoś): subject, description and place, sent to the office server by ReportTask.
 */
public class ReportActivity extends AppCompatActivity {

    /**
     * The fields are package-private, so code in the same package, such as the tests, can set
     * their text directly.
     */
    EditText subject;
    EditText description;
    EditText place;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        subject = findViewById(R.id.report_subject);
        description = findViewById(R.id.report_description);
        place = findViewById(R.id.report_place);

        findViewById(R.id.report_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap creates a new task, because an AsyncTask can be executed only once.
                ReportTask task = new ReportTask();
                task.reportActivity = ReportActivity.this;
                // Values are read at the moment of the tap, so every edit up to then is sent. The
                // argument order follows Network.report's parameters: url, uuid, gcm, code,
                // subject, description, place.
                task.execute(PrefManager.getURLHttp(ReportActivity.this),
                        Application.getUUID(ReportActivity.this),
                        PrefManager.getGCM(ReportActivity.this),
                        PrefManager.getCode(ReportActivity.this),
                        subject.getText().toString(),
                        description.getText().toString(),
                        place.getText().toString());
            }
        });
    }

    public void ReportOk() {
        new AlertDialog.Builder(this)
                .setTitle("Zgłoś")
                .setMessage("Zgłoszenie zostało wysłane.")
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The form closes only after the user confirms the dialog.
                        finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }
}
