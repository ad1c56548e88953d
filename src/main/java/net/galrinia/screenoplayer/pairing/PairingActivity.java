/*
 * Collects a pairing code and passes it to PairingPresenter together with the display height and
 * width in pixels, either from a keyboard action or from the submit button. The presenter drives
 * the screen back through PairingMvpView. The progress bar replaces the button while the request
 * runs, errors appear on the code field, and success restarts MainActivity. MainActivity then
 * checks pairing again with the newly stored values and picks the schedule screen. Screen
 * orientation is locked from the stored preference.
 */
package net.galrinia.screenoplayer.pairing;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.galrinia.screenoplayer.R;
import net.galrinia.screenoplayer.base.BaseActivity;
import net.galrinia.screenoplayer.helpers.PrefrenceHelper;
import net.galrinia.screenoplayer.helpers.Utility;
import net.galrinia.screenoplayer.main.MainActivity;

public class PairingActivity extends BaseActivity implements PairingMvpView {

    private static final String TAG = "PairingActivity";
    private EditText enterCodeEditText;
    private Button submitCodeButton;
    private PairingPresenter pairingPresenter;
    private PairingActivity context;
    private Dialog dialog;
    private Button configurationButton;
    private ProgressBar pairingProgressBar;
    private final PrefrenceHelper prefrenceHelper = new PrefrenceHelper();
    /**
     * Both this field and context hold this activity; activity is the one handed to the
     * configuration dialog.
     */
    private PairingActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        activity = this;
        setContentView(R.layout.activity_pairing);
        enterCodeEditText = findViewById(R.id.enter_code_edit_text);
        submitCodeButton = findViewById(R.id.submit_code_button);
        pairingProgressBar = findViewById(R.id.pairingProgressBar);
        configurationButton = findViewById(R.id.configurationButton);
        pairingPresenter = new PairingPresenter(this, new PairingInteractor());

        // Measured once here; both listeners capture height and width, so every submit sends the
        // size read at creation.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;


        // Any editor action submits, not only Done, because actionId is not checked. A hardware
        // Enter calls this on key down and again on key up; only the key down submits. Returning
        // true consumes the event.
        enterCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                Log.d(TAG, "onEditorAction() called with: textView = [" + textView + "], actionId = [" + actionId + "], keyEvent = [" + keyEvent + "]");
                // keyEvent is null for soft-keyboard actions, so those submit once.
                if (keyEvent == null || keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    String code = enterCodeEditText.getText().toString();
                    pairingPresenter.doPairing(code, height, width);
                }
                return true;
            }
        });

        submitCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = enterCodeEditText.getText().toString();
                // Same path as the editor action; the empty and length checks happen in the
                // interactor, not here.
                pairingPresenter.doPairing(code, height, width);
            }
        });
        configurationButton.setOnClickListener(view -> Utility.showConfigurationDialog(activity));

        // Only "landscape" and "portrait" lock the orientation; any other stored value leaves the
        // system default.
        String orientation = new PrefrenceHelper().getOrientation();
        if (orientation.equals("landscape")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation.equals("portrait")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }



    }


    @Override
    public void proceedToScheduleAndPlay() {
        // Goes back to MainActivity rather than straight to a schedule, so the startup checks run
        // again with the stored pairing; finish removes this screen from the back stack.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void showCodeError(String error) {
        // Shows the message as an error on the code field.
        enterCodeEditText.setError(error);
    }

    @Override
    public void showProgress() {
        pairingProgressBar.setVisibility(View.VISIBLE);
        // Hiding the button while the progress bar shows keeps it from being pressed again during
        // a request.
        submitCodeButton.setVisibility(View.GONE);
    }

    @Override
    public void hideProgress() {
        pairingProgressBar.setVisibility(View.GONE);
        submitCodeButton.setVisibility(View.VISIBLE);
    }
}
