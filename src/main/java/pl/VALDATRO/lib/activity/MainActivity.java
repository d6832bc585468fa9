/*
 * Hosts the app's WebView. onCreate wires the bottom menu and the refresh button, then init
 * chooses what to load from the application state: the server home page, the demo page or a
 * no-code page. Server pages are loaded through setAddress, which appends the device UUID and,
 * when present, the stored code to the path. It switches to a refresh panel when offline, and
 * main-frame load errors switch to it too. The settings and report actions first run
 * ValidateURLTask, which receives this activity and the action name. RunAction, WSResult and
 * showCode are public so that other code can drive the follow-up navigation and dialogs.
 */
package pl.VALDATRO.lib.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.net.URI;
import java.net.URISyntaxException;

import pl.VALDATRO.lib.Application;
import pl.VALDATRO.lib.Network;
import pl.VALDATRO.lib.PrefManager;
import pl.VALDATRO.lib.R;
import pl.VALDATRO.lib.validateurl.ValidateURLTask;
import pl.VALDATRO.lib.validetecode.ValidateCodeResponse;

public class MainActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    public static String htmlDemo = "<h1>To jest strona demo IterumMobile</h1>\n" +
            "<p>Aplikacja jest nie skofigurowana.</p>\n" +
            "<p>W celu konfiguracji wejdz w ustawienia aplikacji podaj adres serwera i kod autoryzacyjny.</p>";

    /**
     * Loaded by setNoCode when the application state says a code is still missing.
     */
    public static String htmlNoCode = "<h1>To jest strona  IterumMobile</h1>\n" +
            "<p>Nie podano kodu .</p>\n" +
            "<p>W celu konfiguracji wejdz w ustawienia aplikacji podaj kod autoryzacyjny.</p>";

    Button menuButton;
    Button refreshBtn;
    RelativeLayout refreshPanel;
    RelativeLayout webViewPanel;

    private WebView webview;
    private CoordinatorLayout coordinatorLayout;

    Application app;

    /**
     * Base address for the demo home page. It is also the fallback in onMenuItemClick when no
     * server address is stored.
     */
    private String demo = "http://www.demo-server.example" ;

    // The office directory that lists the offices and registers devices with them
    public static String directory = "http://www.office-directory.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = Application.getInstance();
        setContentView(R.layout.activity_main);
        
        Intent i = getIntent();

        // When started from the splash screen, validation runs with a null action before the views
        // are set up.
        boolean fromSplash = i.getBooleanExtra("fromSplash",false) ;

        if (fromSplash) {
            ValidateURL(null);
        }

        // Optional path extra that is appended to the stored server address after init has loaded
        // its default page.
        String page = i.getStringExtra("url");

        menuButton = findViewById(R.id.menuButton);
        refreshBtn = findViewById(R.id.refresh_button);

        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { init(false);            }
        });

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PopupMenu popup = new PopupMenu(MainActivity.this, v);
                MenuInflater inflater = popup.getMenuInflater();
                popup.setOnMenuItemClickListener(MainActivity.this);
                inflater.inflate(R.menu.bottom_menu, popup.getMenu());

                if (PrefManager.getReportEnable(MainActivity.this)==2)
                {
                    popup.getMenu().removeItem(R.id.report);
                }

                popup.show();
            }
        });
        refreshBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    refreshBtn.setBackgroundColor(ContextCompat.getColor(MainActivity.this,R.color.colorPrimary));

                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    refreshBtn.setBackgroundColor(ContextCompat.getColor(MainActivity.this,R.color.colorPressed));
                }
                // Returning false leaves the event unconsumed, so the click listener still runs
                // init(false).
                return false;
            }
        });

        refreshPanel = findViewById(R.id.refresh_panel);
        webViewPanel = findViewById(R.id.WebViewPanel);
        setWebview(findViewById(R.id.webView));

        // Passing true lets the demo state open the settings screen on this first load only.
        init(true);

        if (page != null) {
            String url = PrefManager.getURLHttp(this);
            if ((url != null) && isOnHost(url, url + page)) {
                setAddress(url + page);
            }
        }
    }

    /**
     * Compares hosts case-insensitively. A base with no host, or either string failing to parse,
     * gives false.
     */
    private static boolean isOnHost(String base, String target) {
        try {
            String baseHost = new URI(base).getHost();
            return (baseHost != null) && baseHost.equalsIgnoreCase(new URI(target).getHost());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Sends the raw stored address (not the http-prefixed one), the push token and the device
     * UUID. getGCM may fetch and cache the token here.
     */
    private void ValidateURL(String action) {

        ValidateURLTask validateURLTask = new ValidateURLTask();
        String gcm = PrefManager.getGCM(this);
        String uuid = Application.getUUID(this);

        validateURLTask.activity = this;
        validateURLTask.action=action;

        validateURLTask.execute(PrefManager.getURL(this),
                                gcm, uuid);
    }

    /**
     * Reinstalls the listeners and settings on every call, then reloads according to the state
     * recomputed from preferences.
     */
    private void init(boolean showInfo) {
        webview.setDownloadListener(new DownloadListener()
        {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Downloads are handed to an external ACTION_VIEW intent instead of being handled
                // inside the WebView.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            // The user either continues the load through handler.proceed() or cancels it, which
            // also closes this activity.
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Weryfikacja ceryfikatu SSL")
                    .setMessage("Certyfikat jest nie prawidłowy.\nCzy chcesz kontynuować?")
                    .setPositiveButton("Kontynuuj"
                            , new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    handler.proceed();
                                }
                            })
                    .setNegativeButton("Zamknij",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handler.cancel();
                                    MainActivity.this.finish();
                                }
                            })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures switch to the refresh panel, so a failing image or
                // script does not hide a page that otherwise loaded.
                if (request.isForMainFrame())
                    setRefreshVisible();
            }
        });

        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Mixed-content mode exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        
        // Recomputes the state from stored preferences before the switch, so changes made in
        // settings take effect here. A state not listed below leaves the WebView unchanged.
        app.setApplicationStateInternal(this);
        String url = PrefManager.getURLHttp(this);

        switch (app.getApplicationState()) {
            
            case ReadyToUse:
                setMain(url);
                break;
            case Demo:
                if (showInfo) {
                    ShowSettings();
                }
                setDemo();
                break;
                case WaitingForCode:
                setNoCode();
            break;
        }
    }

    private void setRefreshVisible() {
        // Replaces whatever page was loading with a CSS spinner before hiding the WebView panel.
        // The refresh button then retries through init(false).
        String summary = "<html>\n" +
                " <head>\n" +
                "<style>\n" +
                ".loader {\n" +
                "    left:50%;\n" +
                "\ttop:50%;\n" +
                "position:absolute;\n" +
                "   \n" +
                "    border: 16px solid #232323; /* Light grey */\n" +
                "    border-top: 16px solid #636363; /* Blue */\n" +
                "    border-radius: 50%;\n" +
                "    width: 40px;\n" +
                "    height: 40px;\n" +
                "    animation: spin 2s linear infinite;\n" +
                "margin:-20px 0 0 -20px;\n" +
                "}\n" +
                "\n" +
                "@keyframes spin {\n" +
                "    0% { transform: rotate(0deg); }\n" +
                "    100% { transform: rotate(360deg); }\n" +
                "}\n" +
                "</style>\n" +
                "<script>\n" +
                "\n" +
                "</script>\n" +
                "</head>\n" +
                "<body>\n" +
                " <div class=\"loader\"></div>\n" +
                "</body></html>";

        webview.loadData(summary, "text/html", null);
        refreshPanel.setVisibility(View.VISIBLE);
        webViewPanel.setVisibility(View.GONE);
    }

    private void setWebViewPanelVisible() {
        refreshPanel.setVisibility(View.GONE);
        webViewPanel.setVisibility(View.VISIBLE);
    }

    private void setDemo() {
    setAddress(demo +"/mobilehome");
    }

    private void setNoCode() {
        webview.loadData(htmlNoCode,"text/html","UTF-8");
    }

    public WebView getWebview() {
        return webview;
    }

    public void setAddress(String url) {

        if (Network.checkInternetConnection(this,false))
        {
            setWebViewPanelVisible();

            String uuid=Application.getUUID(this);
            String code=PrefManager.getCode(this);

            if (getWebview()!=null) {
                url =url + "/" + uuid ;

                if ((code!=null) && (!code.trim().isEmpty()))
                {
                    url =url + "/"+ code ;
                }
                
                getWebview().loadUrl(url);
            }
        }
        else {
            // Offline, nothing is loaded and the refresh panel is shown instead.
            setRefreshVisible();
        }
    }

    public void setWebview(WebView webview) {
        this.webview = webview;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches the request code used by ShowSettings. Other results, such as the report
        // screen's 888, are ignored.
        if (requestCode == 999) { //setings
            init(false);
        }
    }

    /**
     * Parses the response with ValidateCodeResponse.Verify and shows its message. The only
     * difference between the two branches is the alert or info icon. Both then rerun init(false).
     */
    public void WSResult(String response) {
        ValidateCodeResponse.Verify v = new ValidateCodeResponse.Verify();
        v.setResponse(response);
        v.parseResponse();

        String message=v.message;

        if(!v.isValid) {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Weryfikacja kodu")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            init(false);
        }
        else
        {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Weryfikacja kodu")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();

            init(false);
        }
    }

    /**
     * Items are matched by their displayed title, so the titles in R.menu.bottom_menu must equal
     * these strings exactly. Links fall back to the demo base when no address is stored.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        String homeUrl = PrefManager.getURLHttp(this);

        if (homeUrl == null) homeUrl = demo;

        String title = item.getTitle().toString();

        // "START" goes through setMain, which adds the /mobilehome path.
        if (title.equals("START")) {

            setMain(homeUrl);
        } else if (title.equals("Kategorie")) {

            setAddress(homeUrl+"/mobilecategory");

        } else if (title.equals("Ulubione")) {

            setAddress(homeUrl + "/mobilebookmarks");

        } else if (title.equals("Ustawienia")) {

                ValidateURL("Ustawienia");

        } else if (title.equals("Pomoc")) {
            setAddress(homeUrl+"/help");

        } else if (title.equals("Zgłoś")) {

            // Reporting needs a non-empty stored code. Without one, a dialog is shown and no
            // validation runs.
            if ((PrefManager.getCode(this)==null) || (PrefManager.getCode(this).length() == 0))
            {
                new AlertDialog.Builder(this)
                        .setTitle("Zgłoś")
                        .setMessage("Akcja \"Zgłoś\" jest dostępna tylko dla zarejestrowanych użytkowników")
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
            else
            {
                ValidateURL("Zgłoś");
            }

        } else {
            // Unknown titles return false so the menu event is not consumed.
            return false;
        }
        return true;
    }

    /**
     * Only the value 1, which is also the unset default, opens the report screen. Any other value
     * shows the inactive-feature dialog.
     */
    private void ShowReport() {
    
        if (PrefManager.getReportEnable(this)==1) {
            Intent intent = new Intent(this, ReportActivity.class);
            startActivityForResult(intent, 888);
        }
        else {
            
            new AlertDialog.Builder(this)
                    .setTitle("Zgłoś")
                    .setMessage("Funkcjonalność jest nieaktywna")
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    private void ShowSettings() {
        Intent intent = new Intent(this, SelectOfficeActivity.class);
        // Request code 999 makes onActivityResult rerun init when the settings screen returns.
        startActivityForResult(intent, 999);
    }

    @Override
    public void onBackPressed() {
        WebView webView = getWebview();
        
        // Back moves through the WebView history first and asks about closing the app only when
        // there is no history left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Zamknij")
                    .setMessage("Czy chcesz zamknąć aplikację?")
                    .setNegativeButton(R.string.yes,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.this.finish();
                        }
                    })
                    .setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    private void setMain(String url) {
        setAddress(url+"/mobilehome");
    }

    public void showCode() {

        // Posted with runOnUiThread so it can be called from a worker thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Weryfikacja kodu")
                        .setMessage("Twój kod walidacyjny jest nieaktualny.")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                
                                // Clearing to "" makes PrefManager.isCodeEmpty treat the code as
                                // missing.
                                PrefManager.setCode(MainActivity.this,"");
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                
            }
        });
    }

    public void RunAction(String action) {
        // Any action other than "Ustawienia", including null, leads to the report path.
        if ("Ustawienia".equals(action)) {
            ShowSettings();
        }else {
            ShowReport();
        }
    }
}
