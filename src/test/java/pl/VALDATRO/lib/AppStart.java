/*
 * Drives a full app launch under Robolectric and prints each step instead of asserting anything.
 * It first points the directory at a system property, seeds the stored address and code, and moves
 * AsyncTasks onto the paused executor. It then starts the launcher activity from the manifest,
 * waits for it to open the next screen, and starts that screen with the same intent. Finally it
 * prints that screen's state, the page it loaded, any dialog it shows and any further screen it
 * opened.
 */
package pl.VALDATRO.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.VALDATRO.lib.activity.MainActivity;

/**
 * Starts the app as Android does: the manifest's launcher (the splash), then the main screen it
 * opens, and prints what that screen shows. Not part of the test run; README names its command.
 * Settings: -Ddirectory=<office directory>, and optionally -Durl=<office server> -Dcode=<code>.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Without -Ddirectory the directory keeps its built-in value.
        MainActivity.directory = System.getProperty("directory", MainActivity.directory);
        Context context = RuntimeEnvironment.getApplication();
        // Without -Durl and -Dcode both keys are stored as null, and SharedPreferences treats that
        // as removing them.
        WithServer.store(System.getProperty("url"), System.getProperty("code"));
        // This must run before any activity starts, so their AsyncTasks queue on the paused
        // executor and run only when Tasks settles.
        Tasks.install();

        // The launcher is looked up rather than named, so the run follows whatever the manifest
        // declares.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        System.out.println("Started: " + splash.getClass().getSimpleName());

        // Polls until the splash starts another activity.
        Intent next = Tasks.nextStarted(splash);
        System.out.println("Splash opened: " + next.getComponent().getClassName() + " fromSplash="
                + next.getBooleanExtra("fromSplash", false));

        // Reusing the splash's intent carries extras such as fromSplash through to the main
        // screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Tasks.settle();
        System.out.println("State: " + Application.getInstance().getApplicationState());
        System.out.println("Web view loaded: " + shadowOf(main.getWebview()).getLastLoadedUrl());
        AlertDialog dialog = WithServer.dialog();
        if (dialog != null) {
            System.out.println("Dialog: " + WithServer.message(dialog));
        }
        Intent opened = shadowOf(main).getNextStartedActivity();
        if (opened != null) {
            System.out.println("Main screen opened: " + opened.getComponent().getClassName());
        }
    }
}
