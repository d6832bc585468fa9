/*
 * Shows a splash image for about one second and then opens MainActivity, finishing itself.
 * onCreate starts a background URL check when online, subscribes to a messaging topic, and then
 * picks the splash source. There is no image when an "__url__" extra came in; otherwise it uses a
 * cached image file if one exists, a download from the stored base URL if not, or no image at all.
 * Each branch except the download starts ActivityStarter directly; the download path relies on
 * setImage to start it. onStart and onStop pair the indexing client's connect and disconnect.
 */
package pl.VALDATRO.lib.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;

import pl.VALDATRO.lib.Application;
import pl.VALDATRO.lib.ImageDownloaderTask;
import pl.VALDATRO.lib.Network;
import pl.VALDATRO.lib.PrefManager;
import pl.VALDATRO.lib.R;
import pl.VALDATRO.lib.validateurl.ValidateURLTask;

public class SplashActivity extends AppCompatActivity {

    public final static int	MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE=1237;
    ImageView myImage;
    private GoogleApiClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the launching intent carries no "__url__" extra; that value both goes to the
        // validation task and selects the branch below.
        String urlExtra=getIntent().getStringExtra("__url__");

        // The check runs only with a connection; none of the task's callback fields are set here,
        // so nothing in this activity waits for its result.
        if (Network.checkInternetConnection(this,true)) {
            // validate URL
            ValidateURLTask task = new ValidateURLTask();
            String gcm = PrefManager.getGCM(this);
            String uuid = Application.getUUID(this);
            task.execute(urlExtra, gcm, uuid);
        }

        // Any exception from the topic subscription is swallowed, so it cannot stop the splash
        // flow.
        try {
            FirebaseMessaging.getInstance().subscribeToTopic("AllUsers");
        } catch (Exception e) {
        }

        // The layout must be set before findViewById below, or myImage would be null.
        setContentView(R.layout.activity_splash);
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        String url = PrefManager.getURLHttp(this);
        myImage = findViewById(R.id.img_splash);
        if(urlExtra!=null){
            ActivityStarter starter = new ActivityStarter();
            starter.start();


        }else{
            File imgFile=ImageDownloaderTask.getFile(this);

            // An image downloaded earlier is reused, so this path makes no network call for the
            // splash.
            if(imgFile != null && imgFile.exists()){
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                Drawable d = new BitmapDrawable(getResources(), myBitmap);
                myImage.setBackground(d);
                ActivityStarter starter = new ActivityStarter();
                starter.start();
            }else if(url != null){
                // The timer is not started here; it starts in setImage once a downloaded bitmap is
                // handed over.
                DownloadSplash(url, this);
            }else{
                ActivityStarter starter = new ActivityStarter();
                starter.start();
            }
        }

    }
    public static void DownloadSplash(String url, Activity a){
        String s = url + "/img/splash.png";
        ImageDownloaderTask task = new ImageDownloaderTask(a);
        if(a instanceof SplashActivity){
            task.sa = (SplashActivity) a;
        }
        task.execute(s);
    }

    /**
     * Shows the downloaded bitmap as the view's background, then starts the same one-second timer
     * as the other branches.
     */
    public void setImage(Bitmap bmImg)
    {
        Drawable d = new BitmapDrawable(getResources(), bmImg);
        myImage.setBackground(d);
        ActivityStarter starter = new ActivityStarter();

        starter.start();
    }

    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("Splash Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
         return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    /**
     * The client must connect before indexing starts; onStop ends indexing before disconnecting,
     * in the reverse order.
     */
    @Override
    public void onStart() {
        super.onStart();
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
     super.onStop();
        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }

    // Opens MainActivity after a short delay
    private class ActivityStarter extends Thread {
        @Override
        public void run() {
            try {
                sleep(1000);   // Thread will sleep for 1 second
            } catch (Exception e) {
                // An interrupted sleep is only logged, and MainActivity still starts, just sooner.
                Log.e("SplashScreen", e.getMessage());
            }

            // This code runs on the timer thread after the pause, not on the UI thread; the
            // fromSplash extra marks the launch as coming from the splash.
            Intent activity=new Intent(SplashActivity.this,MainActivity.class);
            activity.putExtra("fromSplash",true);
            startActivity(activity);

            //Remove activity
            finish();
        }
    }


}
