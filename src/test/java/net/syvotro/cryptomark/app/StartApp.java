package net.syvotro.cryptomark.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.net.URI;

import net.syvotro.cryptomark.bitcoin.BitcoinApiClient;
import net.syvotro.cryptomark.syvotro.RestClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs the app in its host, Robolectric, against the servers at -Dserver (a base URL such
 * as http://127.0.0.1:8080) for -Dseconds, printing what the dial's texts show whenever they change.
 * Not one of the tests: README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static String at(String server, String url) {
        return server + URI.create(url).getPath();
    }

    @Test
    public void run() throws Exception {
        String server = System.getProperty("server", "http://127.0.0.1:8080");
        RestClient.getDifficultyApiUrl = at(server, RestClient.getDifficultyApiUrl);
        BitcoinApiClient.getDifficultyApiUrl = at(server, BitcoinApiClient.getDifficultyApiUrl);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TextView maxSpeed = controller.get().findViewById(R.id.tv_max_speed);
        TextView speed = controller.get().findViewById(R.id.tv_speed);
        String shown = "";
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 20);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = "tv_max_speed: " + maxSpeed.getText() + " | tv_speed: " + speed.getText().toString().replace('\n', ' ');
            if (!now.equals(shown)) System.out.println(shown = now);
            Thread.sleep(50);
        }
        controller.pause().stop().destroy();
    }
}
