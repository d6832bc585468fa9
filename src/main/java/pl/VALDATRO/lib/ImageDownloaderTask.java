/*
 * Fetches an image from a URL on a background thread, keeps a copy on disk and passes the decoded
 * bitmap to the splash screen on the main thread. doInBackground reads the whole reply into memory
 * and decodes it. Only when decoding yields a bitmap does it write those same bytes to getFile and
 * record the path. onPostExecute then hands the result to sa, if sa was set.
 */
package pl.VALDATRO.lib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import pl.VALDATRO.lib.activity.SplashActivity;

/**
 * Downloads the office's splash image into getFile and records it with PrefManager.setSplash.
 * When sa is set, it gets the image, or null when the download failed, so the splash moves on.
 */
public class ImageDownloaderTask extends AsyncTask<String, Void, Bitmap> {

    public SplashActivity sa;
    private Activity activity;

    public ImageDownloaderTask(Activity activity) {
        this.activity = activity;
    }

    public static File getFile(Activity activity) {
        return new File(activity.getFilesDir(), "splash.png");
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            // All bytes are buffered first, so the same data can be both decoded and written to
            // the file without downloading it twice.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            InputStream in = new URL(urls[0]).openStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                data.write(buffer, 0, n);
            }
            in.close();

            Bitmap bitmap = BitmapFactory.decodeByteArray(data.toByteArray(), 0, data.size());
            // A reply that is not an image decodes to null: nothing is written, the stored splash
            // path stays as it was and null is returned.
            if (bitmap != null) {
                File file = getFile(activity);
                FileOutputStream out = new FileOutputStream(file);
                data.writeTo(out);
                out.close();
                PrefManager.setSplash(activity, file.getAbsolutePath());
            }
            return bitmap;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // sa may stay null; then the image is only stored.
        if (sa != null) {
            sa.setImage(bitmap);
        }
    }
}
