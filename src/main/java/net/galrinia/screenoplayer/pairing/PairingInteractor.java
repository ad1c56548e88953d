/*
 * Checks a pairing code locally, then posts it with the screen size to the backend's pairing
 * endpoint. A response that carries "screen_name" counts as success. In that case the name, code,
 * user id and paired flag are stored, and MainInteractor reads them later. A response without that
 * key stores not-paired, and a network error leaves the stored flag as it was. Each outcome
 * reports a message through OnPairing.
 */
package net.galrinia.screenoplayer.pairing;

import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import net.galrinia.screenoplayer.helpers.PrefrenceHelper;

import org.json.JSONException;
import org.json.JSONObject;

class PairingInteractor implements PairingMvpInteractor {

    private final PrefrenceHelper prefrenceHelper = new PrefrenceHelper();
    private static final String TAG = "PairingInteractor";

    @Override
    public void doPairing(final String code, int height, int width, final OnPairing onPairing) {

        // No trimming happens: "" gives "Please enter code", "1234" gives "Check Code", and
        // "12345" or "  1  " (five characters) is sent.
        if (code.isEmpty()) {
            onPairing.showCodeError("Please enter code");
        } else if (code.length() < 5) {
            onPairing.showCodeError("Check Code");
        } else {
            try {
                onPairing.showProgress();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("pairing_code", code);
                jsonObject.put("screen_height", height);
                jsonObject.put("screen_width", width);
                String url = "https://api.player-backend.example/dev/app/pairScreenWithDevice";
                AndroidNetworking.post(url)
                        .addJSONObjectBody(jsonObject).build()
                        .getAsJSONObject(new JSONObjectRequestListener() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.i(TAG, "onResponse: " + response);
                                // Only "screen_name" is tested; a missing "user_id" throws after
                                // the screen name is already stored, and the catch then marks the
                                // device not paired.
                                if (response.has("screen_name")) {
                                    try {
                                        prefrenceHelper.setScreenName(response.getString("screen_name"));
                                        prefrenceHelper.setPairingCode(code);
                                        prefrenceHelper.setUserId(response.getString("user_id"));
                                        prefrenceHelper.setIsPaired(true);
                                        onPairing.pairingSuccess();
                                    } catch (JSONException e) {

                                        prefrenceHelper.setIsPaired(false);
                                        onPairing.showCodeError("Check Pairing Code");
                                        e.printStackTrace();
                                    }
                                } else {
                                    prefrenceHelper.setIsPaired(false);
                                    onPairing.showCodeError("Check Pairing Code");
                                }

                                // Runs after both branches, including after pairingSuccess has
                                // already started MainActivity.
                                onPairing.hideProgress();


                            }

                            @Override
                            public void onError(ANError anError) {
                                Log.d(TAG, "onError() called with: anError = [" + anError + "]");
                                // A network error does not change the stored paired flag.
                                onPairing.showCodeError("Error Communicating to Server");
                                onPairing.hideProgress();
                            }
                        });
            } catch (JSONException e) {
                onPairing.showCodeError("Error Submitting Code");
                e.printStackTrace();
            }
        }

    }
}
