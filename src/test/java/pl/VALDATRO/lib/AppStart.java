package pl.VALDATRO.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
        MainActivity.directory = System.getProperty("directory", MainActivity.directory);
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PrefManager.ADDRESS_KEY, System.getProperty("url"))
                .putString(PrefManager.CODE_KEY, System.getProperty("code")).commit();
        Tasks.install();

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        System.out.println("Started: " + splash.getClass().getSimpleName());

        Intent next = Tasks.nextStarted(splash);
        System.out.println("Splash opened: " + next.getComponent().getClassName() + " fromSplash="
                + next.getBooleanExtra("fromSplash", false));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Tasks.settle();
        System.out.println("State: " + Application.getInstance().getApplicationState());
        System.out.println("Web view loaded: " + shadowOf(main.getWebview()).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        }
        Intent opened = shadowOf(main).getNextStartedActivity();
        if (opened != null) {
            System.out.println("Main screen opened: " + opened.getComponent().getClassName());
        }
    }
}
