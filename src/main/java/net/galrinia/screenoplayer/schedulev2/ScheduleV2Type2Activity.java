/*
 * Plays scheduled content (web pages, images and videos) as the view of a presenter/interactor
 * pair, and swaps which content view is visible on each load call. Video goes through an ExoPlayer
 * that exists only between onResume and onPause: it is built and attached before the presenter is
 * asked to start, and released and cleared when the screen pauses. Campaign loading, the player
 * and MQTT follow the same resume and pause cycle, and a local internet_status broadcast with a
 * true flag reloads the campaign and reconnects. Screenshots requested by the presenter are
 * captured on the UI thread and passed back to it as bitmaps.
 */
package net.galrinia.screenoplayer.schedulev2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.snackbar.Snackbar;

import eu.bolt.screenshotty.ScreenshotBitmap;
import eu.bolt.screenshotty.ScreenshotManager;
import eu.bolt.screenshotty.ScreenshotManagerBuilder;

import net.galrinia.screenoplayer.App;
import net.galrinia.screenoplayer.R;
import net.galrinia.screenoplayer.helpers.Utility;
import net.galrinia.screenoplayer.main.MainActivity;

/**
 * Implements the same view contract as the VideoView-based screen, but videos play through an
 * ExoPlayer shown in a PlayerView.
 */
public class ScheduleV2Type2Activity extends AppCompatActivity implements ScheduleV2MvpView {
    private static final String TAG = "ScheduleV2Type1Activity";

    private ScheduleV2MvpPresenter scheduleV2MvpPresenter;

    private TextView playerTextView;
    private TextView loggingStoppedTextView;
    private RelativeLayout player_relativeLayout;
    private ImageView playerImageView;
    private PlayerView playerVideoView;
    private WebView playerWebView;
    private RelativeLayout videoViewRelativeLayout;
    private LinearLayout scheduleLinearLayout;
    private ScreenshotManager screenshotManager;
    /**
     * Last path given to loadImage or loadVideo; each call overwrites it.
     */
    private String file_path;
    private Activity activity;
    private BroadcastReceiver receiver;
    private BroadcastReceiver internetBroadcastReceiver;
    private final boolean shouldFetchPlaylist = true;

    private Button refreshButton;
    private Button unpairButton;
    /**
     * Non-null only between onResume and onPause; any code that touches it outside that window
     * must check for null.
     */
    private SimpleExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_v2_type2);
        activity = this;
        // Created in onCreate so it exists before onResume and the click and broadcast handlers
        // call into it.
        scheduleV2MvpPresenter = new ScheduleV2Presenter(this, new ScheduleV2Interactor());

        playerTextView = findViewById(R.id.player_textView);
        loggingStoppedTextView = findViewById(R.id.logging_stopped_textView);
        player_relativeLayout = findViewById(R.id.player_relativeLayout);
        playerImageView = findViewById(R.id.player_imageView);
        playerVideoView = findViewById(R.id.player_videoView);
        playerWebView = findViewById(R.id.player_webView);

        refreshButton = findViewById(R.id.configurationButton);
        unpairButton = findViewById(R.id.unpairButton);
        videoViewRelativeLayout = findViewById(R.id.video_view_RelativeLayout);
        scheduleLinearLayout = findViewById(R.id.scheduleLinearLayout);

        // This button restarts the app through doRefresh rather than opening configuration.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doRefresh();

            }
        });

        unpairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "onClick() called with: v = [" + v + "]");
                scheduleV2MvpPresenter.doUnPair();
            }
        });

        // Registered in onResume and unregistered in onPause, so it acts only while this screen is
        // in the foreground.
        internetBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra defaults to false when absent, so only broadcasts that explicitly
                // carry true trigger a reload and reconnect.
                boolean internet = intent.getBooleanExtra("internet_status", false);
                if (internet) {
                    scheduleV2MvpPresenter.loadCampaign();
                    scheduleV2MvpPresenter.connectMQTT();
                }
            }
        };

        // One manager serves the whole life of the activity; results reach it through
        // onActivityResult.
        screenshotManager = new ScreenshotManagerBuilder(activity).build();

        Button dotRotation = findViewById(R.id.dotsRotation);
        dotRotation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utility.showConfigurationDialog(activity);
            }
        });
    }

    /**
     * The activity is finished and MainActivity is started in its place, so pressing back will not
     * return to this screen.
     */
    @Override
    public void doRefresh() {
        Log.i(TAG, "doRefresh: ");
        finish();
        Intent mainActivityIntent = new Intent(App.getContext(), MainActivity.class);
        startActivity(mainActivityIntent);
    }


    @Override
    public void takeScreenShot() {
        // Wrapped in runOnUiThread because screen capture must run on the main thread, while the
        // presenter may call from elsewhere.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                screenshotManager.makeScreenshot().observe(
                        screenshot -> {
                            // The result is cast to a bitmap screenshot, and its bitmap is handed
                            // to the presenter to store and upload.
                            ScreenshotBitmap screenshotBitmap = (ScreenshotBitmap) screenshot;
                            scheduleV2MvpPresenter.saveAndUploadScreenshot(screenshotBitmap.getBitmap());
                            Log.d(TAG, "invoke() called with: screenshot = [" + screenshot + "]");
                            // null fills the return value the library's callback type requires.
                            return null;
                        }, throwable -> {
                            Log.d(TAG, "invoke() called with: throwable = [" + throwable + "]");
                            return null;
                        }
                );
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Media player
        player = new SimpleExoPlayer.Builder(activity).build();
        // The player is attached to the view before the presenter starts, because startPlayer may
        // lead straight to loadVideo, which uses it.
        playerVideoView.setPlayer(player);

        scheduleV2MvpPresenter.loadCampaign();
        scheduleV2MvpPresenter.startPlayer();
        scheduleV2MvpPresenter.connectMQTT();
        LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(internetBroadcastReceiver, new IntentFilter("internet_status"));
    }

    @Override
    protected void onPause() {
        // Releasing frees the decoder and surface; setting the field to null lets
        // stopShowingContent and loadVideo see that no player exists.
        if (player != null) {
            player.release();
            player = null;
        }
        // Unregistering before disconnecting MQTT keeps a late broadcast from reconnecting during
        // the pause.
        LocalBroadcastManager.getInstance(App.getContext()).unregisterReceiver(internetBroadcastReceiver);
        scheduleV2MvpPresenter.disconnectMQTT();
        scheduleV2MvpPresenter.stopPlayer();

        super.onPause();
    }

    /**
     * The WebView is configured afresh on every call, then the web view is shown and all other
     * content views are hidden.
     */
    @Override
    public void loadWebPage(String url) {
        Log.d(TAG, "loadWebPage() called with: url = [" + url + "]");
        playerWebView.getSettings().setJavaScriptEnabled(true);
        playerWebView.getSettings().setLoadWithOverviewMode(true);
        playerWebView.getSettings().setUseWideViewPort(true);
        playerWebView.getSettings().setBuiltInZoomControls(true);
        playerWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        playerWebView.getSettings().setAllowContentAccess(true);
        playerWebView.getSettings().setAllowFileAccess(true);
        playerWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        playerWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        playerWebView.getSettings().setDomStorageEnabled(true);
        playerWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        playerWebView.getSettings().setGeolocationEnabled(true);
        playerWebView.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/83.0.4103.14 Safari/537.36");
        // A new client is set on each load; it keeps link clicks inside the WebView.
        playerWebView.setWebViewClient(new HelloWebViewClient());
        playerWebView.setWebChromeClient(new WebChromeClient());
        playerWebView.loadUrl(url);

        playerWebView.setVisibility(View.VISIBLE);
        playerTextView.setVisibility(View.GONE);
        playerImageView.setVisibility(View.GONE);
        playerVideoView.setVisibility(View.GONE);
        videoViewRelativeLayout.setVisibility(View.GONE);
    }

    @Override
    public void showInfoSnack(String message) {
        Snackbar
                .make(getWindow().getDecorView().getRootView(), message, Snackbar.LENGTH_LONG)
                .show();
    }

    /**
     * Glide loads asynchronously into the image view, which is shown immediately, so the previous
     * content disappears before the new image draws.
     */
    @Override
    public void loadImage(String file_path) {
        this.file_path = file_path;
        Log.d(TAG, "loadImage() called with: file_path = [" + file_path + "]");

        Glide.with(activity)
                .load(file_path)
                .into(playerImageView);

        playerImageView.setVisibility(View.VISIBLE);
        playerTextView.setVisibility(View.GONE);
        playerVideoView.setVisibility(View.GONE);
        videoViewRelativeLayout.setVisibility(View.GONE);
        playerWebView.setVisibility(View.GONE);

    }

    @Override
    public void loadVideo(String file_path) {
        this.file_path = file_path;
        Log.d(TAG, "loadVideo() called with: file_path = [" + file_path + "]");
        playerImageView.setVisibility(View.GONE);
        playerVideoView.setVisibility(View.VISIBLE);
        videoViewRelativeLayout.setVisibility(View.VISIBLE);
        playerWebView.setVisibility(View.GONE);
        playerTextView.setVisibility(View.GONE);
        try {
            // MediaItem.fromUri takes the string as a URI, so file_path may be a plain path or a
            // URI string.
            MediaItem mediaItem = MediaItem.fromUri(file_path);
            player.setMediaItem(mediaItem);
            player.prepare();
            // Seeking to 0 makes each call play from the start, including when the same file is
            // loaded twice in a row.
            player.seekTo(0L);
            player.play();
        } catch (Exception e) {
            e.printStackTrace();
            playerTextView.setVisibility(View.VISIBLE);
            playerTextView.setText("Error Playing Video");

        }
    }

    @Override
    public void stopShowingContent() {
        Log.d(TAG, "stopShowingContent() called");
        // Only pauses when the video view is actually on screen; the player stays prepared, so a
        // later play() could resume from the same position.
        if (playerVideoView.isShown()) {
            if (player != null)
                player.pause();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the screenshot manager complete any capture or permission flow whose result returns
        // to this activity.
        screenshotManager.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Static nested client with no link to the activity; logging uses the outer static TAG.
     */
    static class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Reloading the URL in the same view and returning true stops the system from handing
            // the link to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            Log.d(TAG, "onReceivedError() called with: view = [" + view + "], request = [" + request + "], error = [" + error + "]");
            // Logging comes first, then the default error handling still runs.
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                        WebResourceResponse errorResponse) {
            Log.d(TAG, "onReceivedHttpError() called with: view = [" + view + "], request = [" + request + "], errorResponse = [" + errorResponse + "]");
            // HTTP error responses are logged and then passed on to the default handling
            // unchanged.
            super.onReceivedHttpError(view, request, errorResponse);
        }
    }
}
