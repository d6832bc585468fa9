/*
 * Covers the report feature from the menu item through to the server. The item opens the form only
 * when the office server enables reports; otherwise a dialog says the feature is inactive. A sent
 * form reaches the server with every value and closes after the user confirms. A failed connection
 * shows the error and keeps the form open. send builds the form directly, fills its fields, taps
 * send and settles, so the report task has finished before anything is checked.
 */
package pl.VALDATRO.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.Robolectric;

import pl.VALDATRO.lib.Application;
import pl.VALDATRO.lib.PrefManager;
import pl.VALDATRO.lib.Tasks;
import pl.VALDATRO.lib.WithServer;

public class ReportActivityTest extends WithServer {

    /**
     * Built without an intent; the task sends to the address and code that store saved.
     */
    static ReportActivity send(String subject, String description, String place) {
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
        report.subject.setText(subject);
        report.description.setText(description);
        report.place.setText(place);
        report.findViewById(pl.VALDATRO.lib.R.id.report_send).performClick();
        Tasks.settle();
        return report;
    }

    @Test
    public void theReportItemOpensTheFormWhenTheServerEnablesIt() {
        store(office1, "1234");
        MainActivity main = MainActivityTest.main(MainActivityTest.intent());

        clickMenu(main, "Zgłoś");
        assertEquals(ReportActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anInactiveReportSwitchGivesTheDialog() {
        // office3's info answer turns the report switch off, so the item shows a dialog and opens
        // nothing.
        store(office3, "1111");
        MainActivity main = MainActivityTest.main(MainActivityTest.intent());

        clickMenu(main, "Zgłoś");
        assertEquals("Funkcjonalność jest nieaktywna", message(dialog()));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aFilledFormReachesTheServerAndReportOkCloses() {
        store(office1, "1234");
        ReportActivity report = send("Dziura w drodze", "Głęboka \"dziura\"", "ul. Polna 1");

        assertEquals(1, server.reports.size());
        String sent = server.reports.get(0);
        // The description's quotes are checked in their escaped JSON form, which shows the values
        // arrive inside a JSON body. The device id and push token must match what the app has
        // stored.
        for (String value : new String[] {"Dziura w drodze", "Głęboka \\\"dziura\\\"", "ul. Polna 1", "1234",
                Application.getUUID(report), PrefManager.getGCM(report)}) {
            assertTrue(sent, sent.contains("\"" + value + "\""));
        }
        assertEquals("Zgłoszenie zostało wysłane.", message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(report.isFinishing());
    }

    @Test
    public void withTheServerDownTheErrorShowsAndTheFormStays() {
        store(office1, "1234");
        // Stopping the server first makes the connection fail; the dialog text then carries the
        // exception's class name.
        server.stop();
        ReportActivity report = send("Temat", "Opis", "Miejsce");

        assertTrue(message(dialog()).contains("ConnectException"));
        assertFalse(report.isFinishing());
    }
}
