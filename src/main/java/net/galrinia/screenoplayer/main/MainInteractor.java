/*
 * Answers the main presenter's startup questions from stored preferences and a pairing check
 * against the backend. checkIsPaired uses the server's answer when a connection is reported and a
 * screen name is stored. It falls back to the stored paired flag when there is no connection, the
 * request fails, "data" is missing or the JSON is malformed. A server answer also rewrites that
 * flag, and a paired answer stores the returned id. Results go back through OnCheckFinished or
 * OnCheck rather than through return values.
 */
package net.galrinia.screenoplayer.main;

import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import java.io.File;

import net.galrinia.screenoplayer.App;
import net.galrinia.screenoplayer.helpers.CheckInternet;
import net.galrinia.screenoplayer.helpers.OnCheckComplete;
import net.galrinia.screenoplayer.helpers.PrefrenceHelper;

import org.json.JSONException;
import org.json.JSONObject;

class MainInteractor implements MainMvpInteractor {

    private static final String TAG = "MainInteractor";
    /**
     * These preferences are shared with PairingInteractor, which writes the screen name, user id
     * and paired flag that this class reads.
     */
    private PrefrenceHelper prefrenceHelper = new PrefrenceHelper();

    @Override
    public void checkIsPaired(final OnCheckFinished onCheckFinished) {
        // Written as true on every pairing check, before connectivity is known.
        prefrenceHelper.setHDMIState(true);
        new CheckInternet("checkIsPaired", new OnCheckComplete() {
            @Override
            public void connected() {
                // A stored name of "NA" counts as not paired, and no request is sent.
                if (prefrenceHelper.getScreenName().equals("NA")) {
                    onCheckFinished.gotFalse();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("screen_name", prefrenceHelper.getScreenName());
                        jsonObject.put("user_id", prefrenceHelper.getUserId());

                       String url= "https://api.player-backend.example/dev/api/checkPairing";
                        AndroidNetworking.post(url)
                                .addJSONObjectBody(jsonObject).build()
                                .getAsJSONObject(new JSONObjectRequestListener() {
                                    @Override
                                    public void onResponse(JSONObject response) {

                                        try {
                                            Log.i(TAG, "onResponse: " + response);
                                            // A response without "data" is not read as unpaired;
                                            // the last stored flag decides instead.
                                            if (response.has("data")) {
                                                // getBoolean and getString throw JSONException when
                                                // a key is missing, which the catch below turns into
                                                // the offline fallback. Example: if "paired" is true
                                                // but "_id" is absent, setIsPaired(true) has already
                                                // run, so the fallback reports paired.
                                                if (response.getJSONObject("data").getBoolean("paired")) {
                                                    prefrenceHelper.setIsPaired(true);
                                                    prefrenceHelper.setId(response.getJSONObject("data").getString("_id"));
                                                    onCheckFinished.gotTrue();
                                                } else {
                                                    prefrenceHelper.setIsPaired(false);
                                                    onCheckFinished.gotFalse();
                                                }
                                            } else {
                                                checkIsPairedOffline(onCheckFinished);
                                            }

                                        } catch (JSONException e) {
                                            checkIsPairedOffline(onCheckFinished);
                                            e.printStackTrace();
                                        }

                                    }

                                    @Override
                                    public void onError(ANError anError) {
                                        // Network or HTTP errors also fall back to the stored
                                        // flag, so a device paired earlier keeps playing while the
                                        // backend is unreachable.
                                        checkIsPairedOffline(onCheckFinished);
                                    }
                                });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }

            }

            @Override
            public void disconnected() {
                checkIsPairedOffline(onCheckFinished);
            }
        });

    }

    /**
     * Reports the last flag written by this class or by PairingInteractor.
     */
    private void checkIsPairedOffline(OnCheckFinished onCheckFinished) {
        Log.i(TAG, "checkIsPairedOffline: " + prefrenceHelper.getIsPaired());
        if (prefrenceHelper.getIsPaired()) {
            onCheckFinished.gotTrue();
        } else {
            onCheckFinished.gotFalse();
        }
    }

    @Override
    public void checkIsLaunchedFirstTime(OnCheckFinished onCheckFinished) {
        // The directory sits under the app-specific external files folder, which
        // getExternalFilesDir(null) returns.
        File mydir = new File(App.getContext().getExternalFilesDir(null) + File.separator + ".LemmaSDK/direct");
        // mkdirs also creates the missing parent folder. It returns false if the folder exists.
        // The result is only logged.
        boolean success = mydir.mkdirs();
        Log.i(TAG, "onCreate: " + success);
        // gotTrue leads the presenter to the splash path, which clears this flag through
        // disableSplash.
        if (prefrenceHelper.getIsFirstTimeLaunched()) {
            onCheckFinished.gotTrue();
        } else {
            onCheckFinished.gotFalse();
        }
    }

    @Override
    public void disableSplash() {
        // After this, checkIsLaunchedFirstTime answers false and later launches go straight to the
        // pairing check.
        prefrenceHelper.setIsFirstTimeLaunchedToFlase();
    }

    @Override
    public void checkScheduleActivity(OnCheck onCheck) {
        // The comparisons are exact and case-sensitive; a value such as "exoplayer" matches
        // neither branch, so no callback runs.
        String type = prefrenceHelper.getVideoType();
        if (type.equals("VIDEOVIEW")) {
            onCheck.chooseVideView();
        }
        if (type.equals("EXOPLAYER")) {
            onCheck.chooseExoPlayer();
        }
    }
}
