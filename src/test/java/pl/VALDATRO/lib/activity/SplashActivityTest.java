package pl.VALDATRO.lib.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import pl.VALDATRO.lib.ImageDownloaderTask;
import pl.VALDATRO.lib.PrefManager;
import pl.VALDATRO.lib.Tasks;
import pl.VALDATRO.lib.WithServer;

public class SplashActivityTest extends WithServer {

    static void handOff(SplashActivity splash) throws InterruptedException {
        Intent next = Tasks.nextStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("fromSplash", false));
    }

    static byte[] image(String office) throws IOException {
        try (InputStream in = new URL(office + "/img/splash.png").openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void withNoAddressItOpensMainAfterItsDelay() throws Exception {
        long start = System.currentTimeMillis();
        handOff(Robolectric.buildActivity(SplashActivity.class).setup().get());

        assertTrue(System.currentTimeMillis() - start >= 1000);
    }

    @Test
    public void itDownloadsAndCachesTheOfficeImageThenOpensMain() throws Exception {
        store(office1, null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        handOff(splash);

        assertArrayEquals(image(office1), Files.readAllBytes(ImageDownloaderTask.getFile(splash).toPath()));
    }

    @Test
    public void withTheServerDownItStillOpensMain() throws Exception {
        store(office1, null);
        server.stop();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        handOff(splash);

        assertFalse(ImageDownloaderTask.getFile(splash).exists());
    }

    @Test
    public void aCachedImageIsShownWithoutADownload() throws Exception {
        store(office1, null);
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class);
        Files.write(ImageDownloaderTask.getFile(controller.get()).toPath(), image(office2));
        server.requests.clear();
        handOff(controller.setup().get());

        assertTrue(server.requests.stream().noneMatch(r -> r.contains("splash.png")));
        assertTrue(controller.get().myImage.getBackground() != null);
    }

    @Test
    public void aNewAddressReplacesTheCachedImageWithTheNewOffices() throws Exception {
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        File file = ImageDownloaderTask.getFile(activity);

        PrefManager.setURL(activity, office1);
        Tasks.settle();
        assertArrayEquals(image(office1), Files.readAllBytes(file.toPath()));

        PrefManager.setURL(activity, office2);
        Tasks.settle();
        assertArrayEquals(image(office2), Files.readAllBytes(file.toPath()));
    }
}
