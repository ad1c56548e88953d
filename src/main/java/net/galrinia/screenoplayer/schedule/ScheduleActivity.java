/*
 * Plays scheduled content in a player area, showing an image, a video, a web page, an ad frame or
 * a status text, while a presenter handles playlists, schedule checks, MQTT and screenshot upload.
 * onCreate binds the views, buttons and an internet-status receiver. onResume connects MQTT,
 * registers the receiver and starts the player, and onPause undoes each of these steps. Two static
 * Timers drive playback: one runs the presenter's schedule check every second and the other runs
 * startPlaying once, and stopPlayer cancels and clears both. The content methods make their view
 * changes through runOnUiThread, so they work even when called from a timer thread.
 */
package net.galrinia.screenoplayer.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import net.galrinia.screenoplayer.App;
import net.galrinia.screenoplayer.R;
import net.galrinia.screenoplayer.base.BaseActivity;
import net.galrinia.screenoplayer.helpers.PrefrenceHelper;
import net.galrinia.screenoplayer.main.MainActivity;

public class ScheduleActivity extends BaseActivity implements ScheduleMvpView {

    private static final String TAG = "ScheduleActivity";
    /**
     * Static, so it is shared by every instance of this activity; a null value means no schedule
     * check is currently running.
     */
    private static Timer checkScheduleTimer;
    /**
     * Single-shot timer for startPlaying; null means it has not been created since the last
     * stopPlayer.
     */
    private static Timer playerTimer;
    private final boolean shouldFetchPlaylist = true;
    private final PrefrenceHelper prefrenceHelper = new PrefrenceHelper();
    /**
     * Path or URL of the most recent content shown; takeScreenShot reads it to pull a frame from
     * the playing video.
     */
    private String filePath;
    private Button configurationButton;
    private Button unpairButton;
    private TextView playerTextView;
    private TextView loggingStoppedTextView;
    private RelativeLayout player_relativeLayout;
    private ImageView playerImageView;
    private VideoView playerVideoView;
    /**
     * Set to this activity in onCreate; Glide uses it in showImageView.
     */
    private Context context;
    private RelativeLayout videoViewRelativeLayout;
    private WebView playerWebView;
    private FrameLayout lemmaAdView;
    /**
     * Registered only between onResume and onPause, so internet-status broadcasts are ignored
     * while the activity is paused.
     */
    private BroadcastReceiver broadcastReceiver;
    /**
     * Guards startPlayer so its steps run at most once until stopPlayer clears it.
     */
    private boolean isPlayerStarted = false;
    private ScheduleMvpPresenter scheduleMvpPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
        context = this;
        // Built before the listeners below are attached, because the buttons and the receiver call
        // into it.
        scheduleMvpPresenter = new SchedulePresenter(this, new ScheduleInteractor());
        playerTextView = findViewById(R.id.player_textView);
        loggingStoppedTextView = findViewById(R.id.logging_stopped_textView);
        player_relativeLayout = findViewById(R.id.player_relativeLayout);
        playerImageView = findViewById(R.id.player_imageView);
        playerVideoView = findViewById(R.id.player_videoView);
        playerWebView = findViewById(R.id.player_webView);
        configurationButton = findViewById(R.id.configurationButton);
        unpairButton = findViewById(R.id.unpairButton);
        videoViewRelativeLayout = findViewById(R.id.video_view_RelativeLayout);
        lemmaAdView = findViewById(R.id.lemmaAdView);
        // Only an intent that carries the "crash" extra set to true shows the restart toast; a
        // missing extra defaults to false.
        if (getIntent().getBooleanExtra("crash", false)) {
            Toast.makeText(
                    this,
                    "App restarted after crash",
                    Toast.LENGTH_SHORT
            ).show();
        }
        configurationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Refresh Button onClick() called with: v = [" + v + "]");
                // Ends this activity and opens MainActivity (see doRefresh).
                doRefresh();
            }
        });
        unpairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Unpair Button onClick() called with: v = [" + v + "]");
                scheduleMvpPresenter.doUnPair();
            }
        });
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // If the extra is missing it counts as offline, so the broadcast does nothing.
                boolean internetIntent = intent.getBooleanExtra("internet_status", false);
                if (internetIntent) {
                    // Once the connection returns, the playlist is reloaded and MQTT reconnects;
                    // an offline broadcast leaves everything as it is.
                    scheduleMvpPresenter.loadPlaylistForScreen(true);
                    scheduleMvpPresenter.connectMQTT();
                }
            }
        };
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume() called");
        super.onResume();
        scheduleMvpPresenter.connectMQTT();
        // Registers for the "internet_status" action. The same receiver must be unregistered in
        // onPause to keep the two calls paired.
        LocalBroadcastManager.getInstance(App.getContext()).
                registerReceiver(broadcastReceiver, new IntentFilter("internet_status"));
        // Runs on every resume; the isPlayerStarted guard prevents a second start if stopPlayer
        // has not run in between.
        startPlayer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(App.getContext()).
                unregisterReceiver(broadcastReceiver);
        scheduleMvpPresenter.disconnectMQTT();
        stopPlayer();
    }

    private void startPlayer() {
        Log.i(TAG, "startPlayer: " + isPlayerStarted);
        // Skips the whole start sequence when the player is already started.
        if (!isPlayerStarted) {
            isPlayerStarted = true;
            Log.d(TAG, "startPlayer() called");
            player_relativeLayout.setVisibility(View.VISIBLE);
            scheduleMvpPresenter.startPlayerLoop();
            scheduleMvpPresenter.loadPlaylistForScreen(true);
            scheduleMvpPresenter.loadPlayer();
        }
    }

    private void stopPlayer() {
        Log.d(TAG, "stopPlayer() called");
        // Clearing the flag lets the next onResume run startPlayer's steps again.
        isPlayerStarted = false;
        scheduleMvpPresenter.stopPlayerLoop();

        // cancel stops future runs, and purge drops the cancelled tasks. Setting the field to null
        // matters because a cancelled Timer cannot schedule again, and loadCheckSchedule only
        // builds a new one when the field is null.
        if (checkScheduleTimer != null) {
            checkScheduleTimer.cancel();
            checkScheduleTimer.purge();
            checkScheduleTimer = null;
        }
        // Same teardown for the player timer, so loadPlayer can create a fresh one after the next
        // resume.
        if (playerTimer != null) {
            playerTimer.cancel();
            playerTimer.purge();
            playerTimer = null;
        }
        player_relativeLayout.setVisibility(View.GONE);
    }

    @Override
    public void takeScreenShot() {
        Bitmap bitmap = null;
        // isShown is true only when the video view and all its ancestors are visible. In that case
        // the frame is decoded from the file, because a video surface is not captured by the view
        // drawing cache.
        if (playerVideoView.isShown()) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(filePath);
            // getCurrentPosition returns milliseconds and getFrameAtTime expects microseconds. For
            // example, 2500 ms becomes 2,500,000 µs, and the long literal keeps the multiplication
            // in long arithmetic.
            bitmap = retriever.getFrameAtTime(
                    playerVideoView.getCurrentPosition() * 1000L
            );
            // release is declared to throw IOException, so the exception is caught and only logged
            // here.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            View v = getWindow().getDecorView().getRootView();
            // The cache is turned on only long enough to copy it. createBitmap makes an
            // independent copy before setDrawingCacheEnabled(false) lets the cache go.
            v.setDrawingCacheEnabled(true);
            bitmap = Bitmap.createBitmap(v.getDrawingCache());
            v.setDrawingCacheEnabled(false);
        }
        // getFrameAtTime can return null, and in that case nothing is uploaded.
        if (bitmap != null) {
            scheduleMvpPresenter.saveAndUploadScreenshot(bitmap);
        }
    }

    @Override
    public void loadCheckSchedule() {
        // The null check makes repeated calls harmless: only one repeating check exists until
        // stopPlayer clears the field.
        if (checkScheduleTimer == null) {
            int period = 1000; // repeat every sec.
            int delay = 0; // 1000 = 1 seconds

            checkScheduleTimer = new Timer();
            // Fixed-rate scheduling with no delay and a 1000 ms period runs the check immediately
            // and then once per second on the Timer's background thread. If a run is late, the
            // following runs catch up to keep the rate.
            checkScheduleTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    scheduleMvpPresenter.checkScheduleAndPlayContent();
                }
            }, delay, period);
        }
    }

    @Override
    public void loadPlayer() {
        Log.d(TAG, "loadPlayer() called");
        // A one-shot task with no delay runs startPlaying once on the timer thread. The Timer
        // object stays set until stopPlayer, so later calls do nothing.
        if (playerTimer == null) {
            long delay = 0; // 1000 = 1 seconds

            playerTimer = new Timer();
            playerTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    scheduleMvpPresenter.startPlaying();
                }
            }, delay);
        }
    }

    @Override
    public void doRefresh() {
        Log.i(TAG, "doRefresh: ");
        // finish is called first, then MainActivity is started. onPause then runs stopPlayer and
        // disconnects MQTT.
        finish();
        startActivity(new Intent(App.getContext(), MainActivity.class));
    }

    @Override
    public void showInfoSnack(String content) {
        // Built and shown directly without runOnUiThread, so callers must already be on the UI
        // thread.
        Snackbar.make(getWindow().getDecorView().getRootView(), content, Snackbar.LENGTH_SHORT)
                .show();
    }

    @Override
    public void showImageView(String filePath) {
        // Assigned before posting, so a screenshot taken right after this call already sees the
        // new path.
        this.filePath = filePath;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Glide
                        .with(context)
                        .load(filePath)
                        .into(playerImageView);
                // Every view is hidden, including the image view itself. The image view is
                // therefore always GONE when setVisible runs, and each new image replays the entry
                // animation.
                setGone(playerTextView);
                setGone(playerImageView);
                setGone(videoViewRelativeLayout);
                setGone(playerWebView);
                setGone(lemmaAdView);
                setVisible(playerImageView);
            }
        });

    }

    private void setGone(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Animates only when the view was GONE. A view that is already visible keeps showing without
     * restarting the animation.
     */
    private void setVisible(View view) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.animation_1);
        if (view.getVisibility() == View.GONE) {
            view.setVisibility(View.VISIBLE);
            view.startAnimation(animation);
        }
    }

    @Override
    public void showVideoView(String content) {
        this.filePath = content;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Preparing the video happens asynchronously; playback begins only in
                    // onPrepared below.
                    playerVideoView.setVideoPath(content);
                // Returning true marks the error as handled, so the VideoView neither shows its
                // own error dialog nor calls a completion listener. The failure is only logged.
                playerVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Log.d(TAG, "onError() called with: mp = [" + mp + "], what = [" + what + "], extra = [" + extra + "]");
                        return true;
                    }
                });
                    playerVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            playerVideoView.start();
                        }
                    });

                    // The video container is not hidden first, so a video that follows another
                    // video does not replay the entry animation.
                    setVisible(videoViewRelativeLayout);
                    setGone(playerTextView);
                } catch (Exception exception) {
                    playerTextView.setVisibility(View.VISIBLE);
                    playerTextView.setText("Error Playing Video");
                    System.out.println("Video Play Error :" + exception.getMessage());
                }
                // Runs on both the success path and the error path, so only the video or the error
                // text stays on screen.
                setGone(playerImageView);
                setGone(playerWebView);
                setGone(lemmaAdView);
            }
        });
    }

    @Override
    public void showHtmlContent(String content) {
        this.filePath = content;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The exact string "lemma" shows the ad frame instead of loading a URL; nothing is
                // loaded into that frame here.
                if (content.equals("lemma")) {
                    setVisible(lemmaAdView);
                    setGone(playerWebView);
                } else {
                    // The settings are applied again on every call, before the page loads, so they
                    // hold for each URL.
                    playerWebView.getSettings().setJavaScriptEnabled(true);
                    playerWebView.getSettings().setLoadWithOverviewMode(true);
                    playerWebView.getSettings().setUseWideViewPort(true);
                    playerWebView.getSettings().setBuiltInZoomControls(true);
                    playerWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
                    playerWebView.getSettings().setAllowContentAccess(true);
                    playerWebView.getSettings().setAllowFileAccess(true);
                    // Pages loaded from file URLs get no script access to other files or to other
                    // origins.
                    playerWebView.getSettings().setAllowFileAccessFromFileURLs(false);
                    playerWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
                    playerWebView.getSettings().setDomStorageEnabled(true);

                    // This setter exists only from this API level on. false lets pages start media
                    // without a touch, which an unattended screen needs.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        playerWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                    }

                    playerWebView.getSettings().setAppCacheEnabled(true);
                    // Uses cached resources even when they have expired, and goes to the network
                    // only for resources that are not cached.
                    playerWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                    playerWebView.getSettings().setGeolocationEnabled(true);
                    // A fixed desktop Chrome user-agent string, so servers answer as they would to
                    // a desktop browser rather than to the WebView's default agent.
                    playerWebView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/83.0.4103.14 Safari/537.36");
                    class HelloWebViewClient extends WebViewClient {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            view.loadUrl(url);
                            return true;
                        }
                    }
                    class MyWebViewChromeClient extends WebChromeClient {
                        @Override
                        public Bitmap getDefaultVideoPoster() {

                            // A new ARGB_8888 bitmap starts with all pixels zero, which is
                            // transparent, so videos show a blank 10x10 poster instead of the
                            // default one.
                            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
                        }

                    }
                    playerWebView.setWebViewClient(new HelloWebViewClient());
                    playerWebView.setWebChromeClient(new MyWebViewChromeClient());

                    playerWebView.loadUrl(content);
                    // As with video, the web view is not hidden first, so loading another URL into
                    // an already visible view does not animate again.
                    setVisible(playerWebView);
                    setGone(lemmaAdView);
                }
                // Shared by both branches: the image, the video and the status text are always
                // hidden.
                setGone(playerImageView);
                setGone(videoViewRelativeLayout);
                setGone(playerTextView);
            }
        });
    }

    @Override
    public void showNoNewPlaylists() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The text is set before setVisible, so a text view that is already showing simply
                // changes its message without animating again.
                playerTextView.setText("No New Playlist");
                setGone(playerImageView);
                setGone(videoViewRelativeLayout);
                setGone(playerWebView);
                setGone(lemmaAdView);
                setVisible(playerTextView);
            }
        });
    }

    @Override
    public void showContentNotSupported() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same pattern as showNoNewPlaylists; only the message differs.
                playerTextView.setText("Content Not Supported");
                setGone(playerImageView);
                setGone(videoViewRelativeLayout);
                setGone(playerWebView);
                setGone(lemmaAdView);
                setVisible(playerTextView);
            }
        });
    }

    @Override
    public void showWaithTillDownloadComplete() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same pattern again, with the download-pending message.
                playerTextView.setText("Wait Till Download Complete");
                setGone(playerImageView);
                setGone(videoViewRelativeLayout);
                setGone(playerWebView);
                setGone(lemmaAdView);
                setVisible(playerTextView);
            }
        });
    }

    @Override
    public void stopShowingContent(String content) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Every content view and the status text are hidden, leaving the player area
                // empty.
                setGone(playerImageView);
                setGone(videoViewRelativeLayout);
                setGone(playerWebView);
                setGone(lemmaAdView);
                setGone(playerTextView);
                // A substring match: any content string that contains "video" qualifies. Playback
                // stops only if the video view still reports itself as shown at this point.
                if (content.contains("video")) {
                    if (playerVideoView.isShown()) playerVideoView.stopPlayback();
                }
            }
        });

    }
}
