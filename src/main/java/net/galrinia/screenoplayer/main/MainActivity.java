/*
 * Starts the player's startup flow: it asks for storage and camera permissions through Dexter, and
 * only when every one is granted does it ask the presenter whether this is the first launch. From
 * there control passes back and forth between MainPresenter and the view callbacks below. A first
 * launch clears its flag and continues to the pairing check. The pairing check opens
 * PairingActivity or goes to the schedule choice, which opens one of two schedule activities and
 * finishes this one. A build label is shown and gets an ONLINE or OFFLINE suffix when
 * CheckInternet calls back.
 */
package net.galrinia.screenoplayer.main;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.multi.SnackbarOnAnyDeniedMultiplePermissionsListener;

import java.util.List;

import net.galrinia.screenoplayer.R;
import net.galrinia.screenoplayer.base.BaseActivity;
import net.galrinia.screenoplayer.helpers.CheckInternet;
import net.galrinia.screenoplayer.helpers.OnCheckComplete;
import net.galrinia.screenoplayer.pairing.PairingActivity;
import net.galrinia.screenoplayer.schedulev2.ScheduleV2Type1Activity;
import net.galrinia.screenoplayer.schedulev2.ScheduleV2Type2Activity;

public class MainActivity extends BaseActivity implements MainMvpView {

    private static final String TAG = "MainActivity";
    View view;
    TextView infoTextView;
   
    MainPresenter mainPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        view = findViewById(R.id.parentLayout);
        infoTextView=findViewById(R.id.infoTextView);
        // The presenter must exist before the permission check, because the permission listener
        // calls mainPresenter.
        mainPresenter = new MainPresenter(this, new MainInteractor());
        // The whole navigation chain starts from this check's listener, so nothing below runs
        // until the permission report arrives.
        checkRunTimePermission(view);
        showBuildInfo();
    }
    private void showBuildInfo()
    {
        // The builder is shared with both CheckInternet callbacks, which append to this same
        // object, e.g. "33.0--32--PROD" becomes "33.0--32--PROD--ONLINE".
        StringBuilder stringBuilder=new StringBuilder();
        stringBuilder.append("33.0");
        stringBuilder.append("--");
        stringBuilder.append("32");
        stringBuilder.append("--");
        stringBuilder.append("PROD");
       new CheckInternet("showBuildInfo", new OnCheckComplete() {
           @Override
           public void connected() {
               stringBuilder.append("--ONLINE");
               infoTextView.setText(stringBuilder.toString());
           }

           @Override
           public void disconnected() {
               stringBuilder.append("--OFFLINE");
               infoTextView.setText(stringBuilder.toString());
           }
       });
        // Shows the label without a status suffix; a callback that has already run has appended to
        // this same builder, so its suffix appears here too.
        infoTextView.setText(stringBuilder.toString());

    }

    @Override
    public void showSplash() {
        // Nothing is displayed here; this only clears the first-launch flag through the presenter
        // and moves on to the pairing check.
        mainPresenter.disableSplashAndContinueWithPairingAndScheduling();
    }

    @Override
    public void goToVideoViewActivity() {
        startActivity(new Intent(this, ScheduleV2Type1Activity.class));
        // Finishing removes this activity from the back stack, so Back does not rerun the startup
        // checks.
        finish();
    }

    @Override
    public void gotToExoPlayerActivity() {
        startActivity(new Intent(this, ScheduleV2Type2Activity.class));
        finish();
    }

    @Override
    public void proceedWIthPairingAndScheduling() {
        Log.i(TAG, "proceedWIthPairingAndScheduling: ");
        mainPresenter.checkIsPaired();

    }

    @Override
    public void goToScheduleActivity() {
        Log.i(TAG, "goToScheduleActivity: ");
        // If the stored video type is neither of the two values the interactor checks, neither
        // navigation method runs and this activity stays open.
        mainPresenter.chooseScheduleActivity();

    }

    @Override
    public void goToPairingActivity() {
       
        Log.i(TAG, "goToPairingActivity: ");
        startActivity(new Intent(this,PairingActivity.class));
        finish();
    }

    private void checkRunTimePermission(View view) {
        // All three permissions must be granted; one denial stops the startup flow on this screen.
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        // onSameThread delivers the listener callbacks on the thread that called check, and the
        // composite listener passes each report to both the snackbar listener and the anonymous
        // one.
        Dexter.withActivity(this).withPermissions(permissions)
                .withListener(new CompositeMultiplePermissionsListener
                        (SnackbarOnAnyDeniedMultiplePermissionsListener.Builder.with(view, "Check Permissions")
                                        .withOpenSettingsButton("Open Settings").build(),
                                new MultiplePermissionsListener() {
                                    @Override
                                    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                                        // On any denial only the snackbar with its Open Settings
                                        // button appears; the first-launch check is not reached.
                                        if (multiplePermissionsReport.areAllPermissionsGranted()) {
                                            mainPresenter.checkIsLaunchedFirstTime();
                                        }
                                    }

                                    @Override
                                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {

                                    }
                                })).onSameThread().check();
    }
}
