/*
 * Checks the main screen against the local office server. It covers the page the web view loads in
 * each app state, the bottom menu's pages and checks, and the dialogs for back, a stale code and
 * SSL errors. It also covers the offline refresh panel, url extras, downloads and the push token
 * service. Each test calls store before main(...), so the screen starts from those preferences.
 * main settles background work, so server answers are in before any assertion.
 */
package pl.VALDATRO.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.lang.reflect.Proxy;

import pl.VALDATRO.lib.Application;
import pl.VALDATRO.lib.Application.ApplicationState;
import pl.VALDATRO.lib.PrefManager;
import pl.VALDATRO.lib.Tasks;
import pl.VALDATRO.lib.WithServer;
import pl.VALDATRO.lib.push.MyFirebaseInstanceIDService;

public class MainActivityTest extends WithServer {

    /**
     * A plain intent with no extras; tests add fromSplash or url where they need them.
     */
    static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    /**
     * setup takes the activity through creation to resumed. settle then lets background tasks and
     * main-thread work finish.
     */
    static MainActivity main(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Tasks.settle();
        return main;
    }

    /**
     * Only loadUrl calls show up here; inline HTML is checked through getLastLoadData instead.
     */
    static String loaded(MainActivity main) {
        return shadowOf(main.getWebview()).getLastLoadedUrl();
    }

    @Test
    public void readyToUseLoadsTheOfficeHomeWithUuidAndCode() {
        // The ready page is the address, then /mobilehome/, the device id, a slash and the code,
        // e.g. <office1>/mobilehome/<uuid>/1234.
        store(office1, "1234");
        MainActivity main = main(intent());

        assertEquals(ApplicationState.ReadyToUse, Application.getInstance().getApplicationState());
        assertEquals(office1 + "/mobilehome/" + Application.getUUID(main) + "/1234", loaded(main));
    }

    @Test
    public void demoLoadsTheDemoPageAndOpensTheOfficePicker() {
        // With nothing stored the app is in Demo. It loads the demo home with no code segment and
        // opens the office picker.
        MainActivity main = main(intent());

        assertEquals(ApplicationState.Demo, Application.getInstance().getApplicationState());
        assertEquals("http://www.demo-server.example/mobilehome/" + Application.getUUID(main), loaded(main));
        assertEquals(SelectOfficeActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void waitingForCodeShowsTheNoCodePage() {
        // An address without a code gives WaitingForCode, which shows inline HTML instead of a
        // server page.
        store(office1, null);
        MainActivity main = main(intent());

        assertEquals(ApplicationState.WaitingForCode, Application.getInstance().getApplicationState());
        assertEquals(MainActivity.htmlNoCode, shadowOf(main.getWebview()).getLastLoadData().data);
    }

    @Test
    public void menuPagesLoadAndSettingsOpensThePickerAfterTheServerCheck() {
        store(office1, "1234");
        MainActivity main = main(intent());
        // Each menu title maps to a path that carries the same device-id and code suffix as the
        // home page.
        String[][] pages = {{"START", "/mobilehome"}, {"Kategorie", "/mobilecategory"},
                {"Ulubione", "/mobilebookmarks"}, {"Pomoc", "/help"}};

        for (String[] page : pages) {
            clickMenu(main, page[0]);
            assertEquals(office1 + page[1] + "/" + Application.getUUID(main) + "/1234", loaded(main));
        }
        // Clearing the recorded requests makes index 0 the one Settings sends: an info check must
        // reach the server before the picker opens.
        server.requests.clear();
        clickMenu(main, "Ustawienia");
        assertTrue(server.requests.get(0).contains("\"method\":\"info\""));
        assertEquals(SelectOfficeActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reportWithoutCodeIsOnlyForRegisteredUsers() {
        // An empty code counts as no code, so Zgłoś is refused on the device with a dialog and
        // nothing is sent.
        store(office1, "");
        MainActivity main = main(intent());
        server.requests.clear();

        clickMenu(main, "Zgłoś");
        assertEquals("Akcja \"Zgłoś\" jest dostępna tylko dla zarejestrowanych użytkowników", message(dialog()));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void theCheckAtStartHidesReportAndClearsAStaleCode() {
        // office2 rejects this code. Starting from the splash makes the screen check it, which
        // brings up the stale-code dialog. Confirming it clears the stored code, and the report
        // item disappears while the other items stay.
        store(office2, "9999");
        MainActivity main = main(intent().putExtra("fromSplash", true));

        assertEquals("Twój kod walidacyjny jest nieaktualny.", message(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("", PrefManager.getCode(main));
        assertFalse(menuTitles(main).contains("Zgłoś"));
        assertTrue(menuTitles(main).contains("Pomoc"));
    }

    @Test
    public void backWithNoHistoryAsksBeforeClosing() {
        store(office1, "1234");
        MainActivity main = main(intent());

        // With no page history, back asks first; here the negative button is the one that closes
        // the app.
        main.onBackPressed();
        assertEquals("Czy chcesz zamknąć aplikację?", message(dialog()));
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void urlExtraOpensAPageOnlyOnTheStoredHost() {
        store("http://office.example", "1234");
        String uuid = Application.getUUID(main(intent()));

        assertEquals("http://office.example/news/1/" + uuid + "/1234", loaded(main(intent().putExtra("url", "/news/1"))));
        assertEquals("http://office.example/mobilehome/" + uuid + "/1234",
                loaded(main(intent().putExtra("url", ".other.example/news"))));
    }

    @Test
    public void offlineShowsTheRefreshPanelWhoseButtonReloads() {
        store(office1, "1234");
        // The current active network is kept, so it can be restored before the refresh click.
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo online = manager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(manager);
        // With no active network the screen shows the refresh panel instead of loading a page.
        connectivity.setActiveNetworkInfo(null);
        MainActivity main = main(intent());

        assertEquals(View.VISIBLE, main.refreshPanel.getVisibility());
        connectivity.setActiveNetworkInfo(online);
        main.refreshBtn.performClick();
        assertEquals(View.GONE, main.refreshPanel.getVisibility());
        assertEquals(office1 + "/mobilehome/" + Application.getUUID(main) + "/1234", loaded(main));
    }

    /**
     * A dynamic proxy whose every method returns mainFrame, so isForMainFrame answers with it.
     * Only methods returning boolean can be called on it.
     */
    static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }

    @Test
    public void webViewAsksOnSslErrorsAndHandsDownloadsToAViewer() {
        store(office1, "1234");
        MainActivity main = main(intent());
        boolean[] proceeded = {false};

        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, main.getWebview().getSettings().getMixedContentMode());
        // An error in a subresource leaves the panel hidden; only a main-frame error shows it.
        shadowOf(main.getWebview()).getWebViewClient().onReceivedError(main.getWebview(), request(false), null);
        assertEquals(View.GONE, main.refreshPanel.getVisibility());
        shadowOf(main.getWebview()).getWebViewClient().onReceivedError(main.getWebview(), request(true), null);
        assertEquals(View.VISIBLE, main.refreshPanel.getVisibility());

        // An SSL error brings up a dialog, and its positive button must call proceed on the
        // handler.
        shadowOf(main.getWebview()).getWebViewClient().onReceivedSslError(main.getWebview(), new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        }, null);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(proceeded[0]);

        // A download is handed to another app as ACTION_VIEW, with the download URL as its data.
        shadowOf(main.getWebview()).getDownloadListener().onDownloadStart(office1 + "/doc.pdf", "", "", "application/pdf", 1);
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(office1 + "/doc.pdf", viewer.getDataString());
    }

    @Test
    public void theTokenServiceStoresARefreshedToken() {
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);

        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs().getString(PrefManager.PUSH_KEY, null));
    }
}
