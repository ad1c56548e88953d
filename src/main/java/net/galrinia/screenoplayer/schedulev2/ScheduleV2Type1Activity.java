/*
 * Shows one piece of scheduled content at a time (a web page, an image or a local video file) as
 * the view side of a presenter/interactor pair that decides what to play and calls back into the
 * load methods here. onResume asks the presenter to load the campaign, start the player and
 * connect MQTT, and onPause undoes these in reverse. A local broadcast carrying an internet_status
 * flag re-triggers campaign loading and MQTT connection when the flag is true. Screenshots are
 * taken on request from the presenter and handed back to it as bitmaps for saving and upload.
 */
package net.galrinia.screenoplayer.schedulev2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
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
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;

import eu.bolt.screenshotty.ScreenshotBitmap;
import eu.bolt.screenshotty.ScreenshotManager;
import eu.bolt.screenshotty.ScreenshotManagerBuilder;

import java.io.File;

import net.galrinia.screenoplayer.App;
import net.galrinia.screenoplayer.R;
import net.galrinia.screenoplayer.helpers.Utility;
import net.galrinia.screenoplayer.main.MainActivity;

/**
 * Each load method makes its own content view visible and hides the others, so the screen shows
 * only the most recently loaded item.
 */
public class ScheduleV2Type1Activity extends AppCompatActivity implements ScheduleV2MvpView {
    private static final String TAG = "ScheduleV2Type1Activity";

    private ScheduleV2MvpPresenter scheduleV2MvpPresenter;

    private TextView playerTextView;
    private TextView loggingStoppedTextView;
    private RelativeLayout player_relativeLayout;
    private ImageView playerImageView;
    private VideoView playerVideoView;
    private WebView playerWebView;
    private RelativeLayout videoViewRelativeLayout;
    private LinearLayout scheduleLinearLayout;
    private ScreenshotManager screenshotManager;
    /**
     * Holds the path from the most recent loadImage or loadVideo call and is overwritten on each
     * call.
     */
    private String file_path;
    private Activity activity;
    private BroadcastReceiver receiver;
    private BroadcastReceiver internetBroadcastReceiver;
    private final boolean shouldFetchPlaylist = true;

    private Button refreshButton;
    private Button unpairButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_v2_type1);
        activity = this;
        // The presenter is created here, before onResume runs, because onResume and every button
        // and receiver callback call into it.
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

        // The configuration button does not open settings; it restarts the main flow through
        // doRefresh.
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

        // Created once here but registered only between onResume and onPause, so network changes
        // are acted on only while this screen is in the foreground.
        internetBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra reads as false and is ignored, so only an explicit
                // true reloads the campaign and reconnects MQTT.
                boolean internet = intent.getBooleanExtra("internet_status", false);
                if (internet) {
                    scheduleV2MvpPresenter.loadCampaign();
                    scheduleV2MvpPresenter.connectMQTT();
                }
            }
        };

        // Built once and bound to this activity; it needs onActivityResult forwarding to finish
        // any request it starts.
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
     * finish() only schedules this activity's removal, so the following startActivity still runs,
     * and MainActivity replaces this screen instead of stacking above it.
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
        // Posted to the UI thread so the presenter may request a screenshot from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                screenshotManager.makeScreenshot().observe(
                        screenshot -> {
                            // The cast expects the library to return a bitmap-backed screenshot,
                            // whose bitmap goes straight to the presenter.
                            ScreenshotBitmap screenshotBitmap = (ScreenshotBitmap) screenshot;
                            scheduleV2MvpPresenter.saveAndUploadScreenshot(screenshotBitmap.getBitmap());
                            Log.d(TAG, "invoke() called with: screenshot = [" + screenshot +
                                    "]");
                            // The library's callback types expect a return value, so null is
                            // returned after handling.
                            return null;
                        }, throwable -> {
                            // A failed screenshot is only logged; the presenter is not told, so
                            // nothing is uploaded for that request.
                            Log.d(TAG, "invoke() called with: throwable = [" + throwable +
                                    "]");
                            return null;
                        }
                );
            }
        });
    }

    /**
     * Order matters: the campaign is loaded before the player starts, and both run before the
     * receiver is registered.
     */
    @Override
    protected void onResume() {
        super.onResume();
        scheduleV2MvpPresenter.loadCampaign();
        scheduleV2MvpPresenter.startPlayer();
        scheduleV2MvpPresenter.connectMQTT();
        LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(internetBroadcastReceiver, new IntentFilter("internet_status"));
    }

    @Override
    protected void onPause() {
        // The receiver is unregistered before MQTT disconnects, so a late internet broadcast
        // cannot reconnect after the disconnect.
        LocalBroadcastManager.getInstance(App.getContext()).unregisterReceiver(internetBroadcastReceiver);
        scheduleV2MvpPresenter.disconnectMQTT();
        scheduleV2MvpPresenter.stopPlayer();

        super.onPause();
    }

    /**
     * All settings are reapplied on every call, so each page loads with the same configuration.
     * File access is on but cross-origin access from file URLs is off.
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
        // Navigations stay inside this WebView instead of opening an external browser.
        playerWebView.setWebViewClient(new HelloWebViewClient());
        playerWebView.setWebChromeClient(new WebChromeClient());
        playerWebView.loadUrl(url);

        // Hiding the video container as well as the video view removes the whole video area from
        // the layout.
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
     * Glide loads the path asynchronously, so the image view is made visible before the image has
     * finished decoding.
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
            // Uri.fromFile means file_path must be a local file path, not a remote URL.
            playerVideoView.setVideoURI(Uri.fromFile(new
                    File(file_path)));
            // Returning true marks the error as handled, so VideoView shows no error dialog and
            // does not call a completion listener; the failure is only logged.
            playerVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d(TAG, "onError() called with: mp = [" + mp + "], what = [" + what + "], extra = [" + extra + "]");
                    return true;
                }
            });
            // Playback starts only once the media is prepared; calling start() straight after
            // setVideoURI would run before the source is ready.
            playerVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    playerVideoView.start();
                }
            });

        } catch (Exception e) {
            // This catch only covers exceptions thrown while setting up; playback errors that
            // occur later arrive through onError and never show this text.
            playerTextView.setVisibility(View.VISIBLE);
            playerTextView.setText("Error Playing Video");
            System.out.println("Video Play Error :" + e.getMessage());
        }

    }

    @Override
    public void stopShowingContent() {
        Log.d(TAG, "stopShowingContent() called");
        // isShown is true only when the view and all its ancestors are visible, so playback is
        // stopped only if a video is the current content.
        if (playerVideoView.isShown()) {
            playerVideoView.stopPlayback();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the screenshot manager receives the result of any permission or capture
        // request it launched through this activity.
        screenshotManager.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Static so it holds no reference to the activity; it uses only the outer class's static TAG.
     */
    static class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL in the same view and returning true keeps link navigation inside the
            // player.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            Log.d(TAG, "onReceivedError() called with: view = [" + view + "], request = [" + request + "], error = [" + error + "]");
            // After logging, the default handling still runs, so the WebView shows its usual error
            // behaviour.
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                        WebResourceResponse errorResponse) {
            Log.d(TAG, "onReceivedHttpError() called with: view = [" + view + "], request = [" + request + "], errorResponse = [" + errorResponse + "]");
            super.onReceivedHttpError(view, request, errorResponse);
        }
    }
}
