/*
 * Gives each Robolectric test a local office server, plus helpers to drive the main screen. Before
 * each test the server starts, its address becomes the directory, three office addresses are
 * derived from it, and AsyncTasks move to the paused executor; after each test the server stops.
 * The static helpers seed preferences, find the dialog on screen, and click menu items and dialog
 * buttons. Each click helper settles tasks afterwards, so assertions see finished work.
 */
package pl.VALDATRO.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import officeserver.OfficeServer;
import pl.VALDATRO.lib.activity.MainActivity;

/** Each test gets the stand-in office server on a free port, set as the app's office directory. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithServer {

    protected OfficeServer server;
    protected String office1;
    protected String office2;
    protected String office3;

    @Before
    public void startServer() throws IOException {
        // Port 0 asks the system for any free port. The offices file is read relative to the
        // working directory.
        server = new OfficeServer(0, Paths.get("stubs/server/offices.txt"));
        MainActivity.directory = server.address();
        // The three offices are paths on the same server, so one server answers for all of them.
        office1 = server.address() + "/urzad1";
        office2 = server.address() + "/urzad2";
        office3 = server.address() + "/urzad3";
        Tasks.install();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    protected static void store(String url, String code) {
        // commit writes synchronously, so an activity built right after sees the values. A null
        // value removes the key.
        prefs().edit().putString(PrefManager.ADDRESS_KEY, url).putString(PrefManager.CODE_KEY, code).commit();
    }

    protected static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is not an AlertDialog or has already been dismissed,
        // so tests can check that no dialog is showing.
        return (dialog instanceof AlertDialog) && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    protected static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    // Opens the bottom menu as the menu button does and returns the list it shows.
    protected static ListView menu(MainActivity main) {
        main.findViewById(R.id.menuButton).performClick();
        Tasks.settle();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content may be the list itself, or a container whose first child is the
        // list.
        return (ListView) (content instanceof ListView ? content : ((ViewGroup) content).getChildAt(0));
    }

    protected static List<String> menuTitles(MainActivity main) {
        ListView list = menu(main);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    protected static void clickMenu(MainActivity main, String title) {
        // The menu is opened once to find the index and a second time to click it. A title that
        // isn't listed gives index -1.
        int i = menuTitles(main).indexOf(title);
        ListView list = menu(main);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        Tasks.settle();
    }

    /**
     * which is a DialogInterface button constant, such as BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    protected static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        Tasks.settle();
    }
}
