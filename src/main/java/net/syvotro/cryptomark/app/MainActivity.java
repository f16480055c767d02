/*
 * Runs a phone benchmark that moves a gauge needle and shows a score for one of two coins, XPM or
 * BTC, picked by tapping their icons. On creation it starts two worker threads that fetch the
 * scale maximum for each coin, then selects XPM. For each coin, worker threads run a miner in a
 * loop, write the latest readings into shared fields, and post runnables through one Handler that
 * animate the needle and update the text on the main thread. All threads check coinSelected on
 * each pass, and onPause interrupts them. Share, about, Discord and YouTube icons open other
 * activities through intents.
 */
package net.syvotro.cryptomark.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import net.syvotro.cryptomark.bitcoin.BitcoinApiClient;
import net.syvotro.cryptomark.bitcoin.BitcoinMiner;
import net.syvotro.cryptomark.syvotro.MinimalistMiner;
import net.syvotro.cryptomark.syvotro.RestClient;

public class MainActivity extends AppCompatActivity {
    /**
     * Upper ends of the gauge scale for each coin. These defaults are used until the difficulty
     * threads replace them, and they stay in place if a fetch throws.
     */
    private double maxDiffeqXPM = 11.0;
    private double maxDiffeqBTC = 19.0;
    /**
     * Latest readings, written by the worker threads and read by the posted UI runnables. For BTC,
     * twinPerMinute holds the hash rate per second instead.
     */
    private double diffeq = 0.0, twinPerMinute = 0.0;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there, where views may be touched.
     */
    private Handler handler = new Handler();
    private RotateAnimation animation;
    private CoinType coinSelected;
    private ImageView xpmButton;
    private ImageView btcButton;
    private ImageView needleView, shareButton;
    private ImageView showAboutPage;
    private TextView tvMaxSpeed;
    private ShowSpeedThreadXPM showSpeedXPM;
    private ShowTwinmThreadXPM showTwinmXPM;
    private ShowThreadBTC showBTC;
    private TextView tvSpeed;
    /**
     * Needle angles in degrees at the two ends of the scale, a span of 26 + 152 = 178 degrees.
     * prevDegree starts at the low end.
     */
    private final float MAXDEGREE = 26.0f;
    private final float MINDEGREE = -152.0f;
    private float prevDegree = MINDEGREE;
    /**
     * Needle speed in degrees per second, used to turn an angle change into an animation length in
     * milliseconds.
     */
    private final int ROTATESPEED = 90;

    private ImageView discordapp, youtubeapp;

    /**
     * Adds the selected coin's title line above the score text, then lets the user pick the
     * receiving app through a chooser.
     */
    private void shareScore(String textScore){
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Cryptomark Diffe");
        if(coinSelected == CoinType.xpm) sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.benchmarktitle_xpm)+"\n" +textScore);
        if(coinSelected == CoinType.btc) sharingIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.benchmarktitle_btc) + "\n" + textScore);

        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        xpmButton = findViewById(R.id.iv_xpm);
        btcButton = findViewById(R.id.iv_btc);
        xpmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when switching from the other coin, so tapping the coin already
                // selected leaves its threads running.
                if (coinSelected == CoinType.btc) {
                    interruptShowThreads();
                    ActiveXPM();
                }
            }
        });
        btcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (coinSelected == CoinType.xpm) {
                    interruptShowThreads();
                    ActiveBTC();
                }
            }
        });


        needleView = findViewById(R.id.iv_needle);
        // Stays hidden until the first reading is posted, which makes it visible.
        needleView.setVisibility(View.GONE);
        tvSpeed = findViewById(R.id.tv_speed);


        discordapp = findViewById(R.id.iv_discord);
        youtubeapp = findViewById(R.id.iv_youtube);

        discordapp.setOnClickListener(new View.OnClickListener()  {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://discord.gg/g9mctgx")));
            }

        });

        youtubeapp.setOnClickListener(new View.OnClickListener()  {

            @Override
            public void onClick(View v) {
                String id = "rkTTpBZdYtU";
                // Tries the app's own URI first. If no activity handles it, startActivity throws
                // and the web address is opened instead.
                Intent intentApp = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
                Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + id));

                try {
                    startActivity(intentApp);
                } catch (ActivityNotFoundException ex) {
                    startActivity(intentBrowser);
                }

            }

        });


        tvMaxSpeed = findViewById(R.id.tv_max_speed);
        // Both scale maxima are fetched at once on worker threads, and each result updates the
        // label only if its coin is selected when it arrives.
        new GetDifficultyThreadXPM().start();
        new GetDifficultyThreadBTC().start();

        shareButton = findViewById(R.id.iv_share);
        showAboutPage = findViewById(R.id.iv_aboutpage);
        shareButton.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                shareScore(tvSpeed.getText().toString());
            }

        });
        showAboutPage.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, AboutPageActivity.class);
                startActivity(intent);
            }

        });

        // XPM is the coin selected at start.
        ActiveXPM();
    }

    /**
     * Dims the BTC icon, shows the XPM maximum and starts two threads, one moving the needle and
     * one counting, which run until interrupted or until the coin changes.
     */
    private void ActiveXPM() {
        coinSelected = CoinType.xpm;

        xpmButton.setAlpha(1f);
        btcButton.setAlpha(0.5f);

        tvMaxSpeed.setText(getString(R.string.max_diffeq, maxDiffeqXPM));
        showSpeedXPM = new ShowSpeedThreadXPM();
        showTwinmXPM = new ShowTwinmThreadXPM();
        if (showSpeedXPM.getState() == Thread.State.NEW) showSpeedXPM.start();
        if (showTwinmXPM.getState() == Thread.State.NEW) showTwinmXPM.start();
    }

    private void ActiveBTC() {
        coinSelected = CoinType.btc;

        xpmButton.setAlpha(0.5f);
        btcButton.setAlpha(1f);

        tvMaxSpeed.setText(getString(R.string.max_diffeq, maxDiffeqBTC));
        showBTC = new ShowThreadBTC();
        if (showBTC.getState() == Thread.State.NEW) showBTC.start();
    }

    /**
     * Only sets interrupt flags, so each thread ends at its next loop check or while sleeping.
     */
    private void interruptShowThreads() {
        if (showBTC != null) showBTC.interrupt();
        if (showSpeedXPM != null) showSpeedXPM.interrupt();
        if (showTwinmXPM != null) showTwinmXPM.interrupt();
    }

    @Override
    protected void onPause() {
        interruptShowThreads();
        super.onPause();
    }

    @Override
    protected void onResume() {        //Создание потоков, которые отвечают за шкалу и отображение скорости
        // Posting defers the restart until onResume has returned and earlier main-thread messages
        // have run.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Ends the threads that onCreate started, so that onPause stops them all.
                interruptShowThreads();
                if (coinSelected == CoinType.xpm) {
                    showSpeedXPM = new ShowSpeedThreadXPM();
                    showTwinmXPM = new ShowTwinmThreadXPM();
                    showSpeedXPM.start();
                    showTwinmXPM.start();
                } else if (coinSelected == CoinType.btc) {
                    showBTC = new ShowThreadBTC();
                    showBTC.start();
                }
            }
        });
        super.onResume();
    }

    private enum CoinType {xpm, btc}

    private class ShowThreadBTC extends Thread {
        @Override
        public void run() {
            BitcoinMiner miner = new BitcoinMiner(0.2);
            while (!Thread.interrupted()) {
                // Also ends the loop when the user switches coins, even without an interrupt.
                if (coinSelected != CoinType.btc) break;
                twinPerMinute = miner.rateHashPerSecond();
                diffeq = miner.workDiffeometer();
                // Maps the reading onto the angle range in proportion. With a maximum of 19 and a
                // diffeq of 9.5, degree = -152 + 0.5 * 178 = -63.
                float degree = MINDEGREE + (((float) diffeq / (float) maxDiffeqBTC) * (MAXDEGREE + Math.abs(MINDEGREE)));
                animation = new RotateAnimation(prevDegree, degree,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.87f);
                // Truncates the angle change to whole degrees. Moving from -152 to -63 is 89
                // degrees, 89 * 1000 / 90 = 988, and adding 5 gives 993 ms. The 5 keeps the
                // duration above zero when the needle does not move.
                int duration = ((int) Math.abs(prevDegree - degree)) * 1000 / ROTATESPEED + 5;
                animation.setDuration(duration);
                // Keeps the needle at its end angle after the animation, and prevDegree makes the
                // next animation start from there.
                animation.setFillAfter(true);
                prevDegree = degree;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread, since the coin may have changed
                        // between posting and running.
                        if (coinSelected == CoinType.btc) {
                            needleView.setVisibility(View.VISIBLE);
                            needleView.startAnimation(animation);
                            tvSpeed.setText(getString(R.string.benchmark_ratingsbtc, diffeq, twinPerMinute));
                        }
                    }
                });
                try {
                    // Waits for the animation to finish before taking the next reading, so one
                    // swing does not overlap the next.
                    Thread.sleep(duration);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    private class ShowTwinmThreadXPM extends Thread {
        @Override
        public void run() { //Поток, который замеряет и показывает количество цепочек-близнецов в минуту. Он параллельно работает с другим потоком, который замеряет показание диффеометра и двигает шкалу
            MinimalistMiner miner = new MinimalistMiner(0.2);
            while (!Thread.interrupted()) {
                if (coinSelected != CoinType.xpm) break;
                // This loop never sleeps: its pace is set by each measurement call. Each result is
                // posted together with the latest diffeq from the needle thread.
                twinPerMinute = miner.workTwinPerMinute();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (coinSelected == CoinType.xpm)
                            tvSpeed.setText(getString(R.string.benchmark_ratingsxpm, diffeq, twinPerMinute));
                    }
                });
            }
        }
    }

    private class ShowSpeedThreadXPM extends Thread {
        @Override
        public void run() {
            MinimalistMiner miner = new MinimalistMiner(0.2);
            while (!Thread.interrupted()) {
                if (coinSelected != CoinType.xpm) break;
                diffeq = miner.workDiffeometer();
                // Same mapping as for BTC, against the XPM maximum. With a maximum of 11 and a
                // diffeq of 5.5, the needle goes to -63 degrees.
                float degree = MINDEGREE + (((float) diffeq / (float) maxDiffeqXPM) * (MAXDEGREE + Math.abs(MINDEGREE)));
                animation = new RotateAnimation(prevDegree, degree,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.87f);
                int duration = ((int) Math.abs(prevDegree - degree)) * 1000 / ROTATESPEED + 5;
                animation.setDuration(duration);
                animation.setFillAfter(true);
                prevDegree = degree;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (coinSelected == CoinType.xpm) {
                            needleView.setVisibility(View.VISIBLE);
                            needleView.startAnimation(animation);
                            tvSpeed.setText(getString(R.string.benchmark_ratingsxpm, diffeq, twinPerMinute));
                        }
                    }
                });
                try {
                    Thread.sleep(duration);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    private class GetDifficultyThreadBTC extends Thread {
        @Override
        public void run() {
            try {
                // On any exception the field keeps its current value, and the label is still
                // refreshed below.
                maxDiffeqBTC = BitcoinMiner.diffeq(BitcoinApiClient.getDifficulty(3000));
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Updates only if BTC is selected. Otherwise ActiveBTC shows the new value
                    // when the user switches.
                    if (coinSelected == CoinType.btc)
                        tvMaxSpeed.setText(getString(R.string.max_diffeq, maxDiffeqBTC));
                }
            });
        }
    }

    private class GetDifficultyThreadXPM extends Thread {

        @Override
        public void run() {
            try {
                // Replaces the default of 11 with the fetched value. A failure keeps the old
                // value.
                maxDiffeqXPM = RestClient.getDifficulty(3000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (coinSelected == CoinType.xpm)
                        tvMaxSpeed.setText(getString(R.string.max_diffeq, maxDiffeqXPM));
                }
            });
        }
    }
}
