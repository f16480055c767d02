/*
 * Runs MainActivity under Robolectric against a MockWebServer. Its dispatcher answers the Bitcoin
 * path with 65536, any other path with the JSON result 7.5, and every request with HTTP 500 while
 * serverFails is set. Background threads reach the views only through tasks on the main looper. So
 * await repeatedly idles that looper and polls a condition. Running work is counted by thread
 * class name with threads. Started intents are read from the activity's shadow.
 */
package net.syvotro.cryptomark.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.syvotro.cryptomark.bitcoin.BitcoinApiClient;
import net.syvotro.cryptomark.bitcoin.BitcoinMiner;
import net.syvotro.cryptomark.syvotro.RestClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Read on the server's dispatch thread. Tests set it before open so the very first difficulty
     * fetch fails.
     */
    private boolean serverFails;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (serverFails) return new MockResponse().setResponseCode(500).setBody("<html>down</html>");
                if (request.getPath().equals("/q/getdifficulty")) return new MockResponse().setBody("65536");
                return new MockResponse().setBody("{\"result\": 7.5}");
            }
        });
        server.start();
        RestClient.getDifficultyApiUrl = server.url("/api/rest/blockchain/getdifficulty").toString();
        BitcoinApiClient.getDifficultyApiUrl = server.url("/q/getdifficulty").toString();
    }

    @After
    public void stop() throws Exception {
        // Winds the activity down so its display threads end before the next test; skipped when
        // open never ran.
        if (controller != null) controller.pause().stop().destroy();
        server.shutdown();
    }

    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // The loop's step sleeps 20 ms, so the condition is polled about every 20 ms until the
        // 20-second deadline.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Runs the tasks that background threads have posted to the main thread, so view
            // updates become visible.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        // A last check after the deadline, so a condition that turned true at the very end still
        // passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The activity's threads whose class name begins with MainActivity$prefix. */
    private static Set<Thread> threads(String prefix) {
        Set<Thread> found = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches nested classes such as MainActivity$Show… or MainActivity$GetDifficulty…,
            // counting only live threads.
            if (thread.isAlive() && thread.getClass().getName().startsWith(MainActivity.class.getName() + "$" + prefix)) found.add(thread);
        }
        return found;
    }

    private void awaitSpeed(String unit) throws InterruptedException {
        // For unit "TWIN/m~", "DIFFEQ~7.12\nTWIN/m~34" matches: a decimal DIFFEQ line, then the
        // unit followed by an integer.
        await(() -> text(R.id.tv_speed).getText().toString().matches("DIFFEQ~\\d+\\.\\d+\n" + unit + "\\d+"));
    }

    @Test
    public void opensWithXpmSelectedAndTheBenchmarkRunning() throws Exception {
        open();
        // The selected coin's icon is fully opaque and the other is dimmed to half.
        assertEquals(1f, activity.findViewById(R.id.iv_xpm).getAlpha(), 0f);
        assertEquals(0.5f, activity.findViewById(R.id.iv_btc).getAlpha(), 0f);
        // The XPM maximum is the server's 7.5, shown with two decimals.
        await(() -> text(R.id.tv_max_speed).getText().toString().equals("MAX DIFFEQ 7.50"));
        awaitSpeed("TWIN/m~");
        View needle = activity.findViewById(R.id.iv_needle);
        await(() -> needle.getVisibility() == View.VISIBLE);
        assertNotNull(needle.getAnimation());
        String first = text(R.id.tv_speed).getText().toString();
        // The reading keeps changing, which shows the benchmark runs on after the first update.
        await(() -> !text(R.id.tv_speed).getText().toString().equals(first));
    }

    @Test
    public void switchesToBtcAndBack() throws Exception {
        open();
        // Waits until the difficulty fetches have finished, so both maxima are known before
        // switching.
        await(() -> threads("GetDifficulty").isEmpty());
        click(R.id.iv_btc);
        assertEquals(1f, activity.findViewById(R.id.iv_btc).getAlpha(), 0f);
        assertEquals(0.5f, activity.findViewById(R.id.iv_xpm).getAlpha(), 0f);
        // The BTC maximum is diffeq(65536) = 12, formatted through the same max_diffeq string.
        assertEquals(activity.getString(R.string.max_diffeq, BitcoinMiner.diffeq(65536)), text(R.id.tv_max_speed).getText().toString());
        awaitSpeed("HASH/s=");
        // While BTC is selected, exactly one display thread runs.
        await(() -> threads("Show").size() == 1);

        click(R.id.iv_xpm);
        assertEquals("MAX DIFFEQ 7.50", text(R.id.tv_max_speed).getText().toString());
        awaitSpeed("TWIN/m~");
        // With XPM selected, two display threads run.
        await(() -> threads("Show").size() == 2);
        Set<Thread> running = threads("Show");
        click(R.id.iv_xpm);
        // Clicking the coin already selected starts and stops nothing: the same thread objects
        // remain.
        assertEquals(running, threads("Show"));
    }

    @Test
    public void keepsTheDefaultMaximaWhenTheServerFails() throws Exception {
        serverFails = true;
        open();
        // Waits for the failing fetches to end, then idles once more so anything they posted runs
        // before the check.
        await(() -> threads("GetDifficulty").isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // With no server value, the defaults remain: 11.00 for XPM and 19.00 for BTC.
        assertEquals("MAX DIFFEQ 11.00", text(R.id.tv_max_speed).getText().toString());
        click(R.id.iv_btc);
        assertEquals("MAX DIFFEQ 19.00", text(R.id.tv_max_speed).getText().toString());
    }

    @Test
    public void sharesTheScoreOfTheSelectedCoin() throws Exception {
        open();
        awaitSpeed("TWIN/m~");
        String score = text(R.id.tv_speed).getText().toString();
        // Sharing opens a chooser wrapping a plain-text SEND intent. Its text is the coin's title,
        // a newline, then the score on the dial.
        click(R.id.iv_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Cryptomark Diffe", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.benchmarktitle_xpm) + "\n" + score, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void opensTheAboutPage() {
        open();
        click(R.id.iv_aboutpage);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutPageActivity.class.getName(), intent.getComponent().getClassName());
        AboutPageActivity about = Robolectric.buildActivity(AboutPageActivity.class, intent).setup().get();
        // The about layout's first child in the content frame is the TextView holding about_text.
        TextView page = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(about.getString(R.string.about_text), page.getText().toString());
    }

    @Test
    public void opensDiscord() {
        open();
        click(R.id.iv_discord);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://discord.gg/g9mctgx"), intent.getData());
    }

    @Test
    public void opensYoutubeInItsAppOrElseInABrowser() {
        open();
        // With this set, starting an intent that nothing resolves throws, so only URIs registered
        // by handle can be opened.
        shadowOf(activity.getApplication()).checkActivities(true);
        Uri app = Uri.parse("vnd.youtube:rkTTpBZdYtU");
        Uri browser = Uri.parse("https://www.youtube.com/watch?v=rkTTpBZdYtU");
        handle(browser);
        click(R.id.iv_youtube);
        // With only the web address resolvable, the button falls back to it.
        assertEquals(browser, shadowOf(activity).getNextStartedActivity().getData());
        handle(app);
        click(R.id.iv_youtube);
        // Once the app's own URI also resolves, the button prefers it.
        assertEquals(app, shadowOf(activity).getNextStartedActivity().getData());
    }

    private void handle(Uri uri) {
        // A made-up activity registered for ACTION_VIEW on the URI, so the package manager reports
        // it as handled.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "Viewer";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, uri), info);
    }

    @Test
    public void pauseStopsEveryDisplayThreadAndResumeStartsThemAgain() throws Exception {
        open();
        awaitSpeed("TWIN/m~");
        controller.pause();
        // join waits up to 20 seconds for each display thread to end after the pause.
        for (Thread thread : threads("Show")) thread.join(20000);
        assertEquals(0, threads("Show").size());
        controller.resume();
        // Resume starts both display threads again, and the next line shows the reading moving
        // once more.
        await(() -> threads("Show").size() == 2);
        String before = text(R.id.tv_speed).getText().toString();
        await(() -> !text(R.id.tv_speed).getText().toString().equals(before));
    }
}
