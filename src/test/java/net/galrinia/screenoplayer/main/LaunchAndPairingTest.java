/*
 * Drives MainActivity, PairingActivity and the V2 player activities under Robolectric against the
 * fake backend from PlayerTestBase, checking which activity MainActivity hands over to. Each test
 * seeds the app's preferences through PrefrenceHelper, grants permissions, builds an activity,
 * then idles the loopers until that activity finishes and reads the next started activity from the
 * application shadow. The launch and handOver helpers bundle that sequence. storeScreen seeds a
 * stored screen, submit enters a pairing code the way a user does, and choose answers the
 * configuration dialogs, which appear in a fixed order. closedOrigin gives a backend address with
 * nothing listening, for the cases where the server cannot be reached.
 */
package net.galrinia.screenoplayer.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.androidnetworking.common.ANRequest;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.galrinia.screenoplayer.PlayerTestBase;
import net.galrinia.screenoplayer.R;
import net.galrinia.screenoplayer.helpers.PrefrenceHelper;
import net.galrinia.screenoplayer.pairing.PairingActivity;
import net.galrinia.screenoplayer.schedulev2.ScheduleV2Type1Activity;
import net.galrinia.screenoplayer.schedulev2.ScheduleV2Type2Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Launch and routing, pairing, and the configuration dialog. */
public class LaunchAndPairingTest extends PlayerTestBase {

    /**
     * Uses the same preferences the app reads, so values seeded here steer the activities and
     * values they store can be asserted here.
     */
    private final PrefrenceHelper prefs = new PrefrenceHelper();

    @Test
    public void freshInstallShowsBuildLabelAndReachesPairingOncePermissionsAreGranted() {
        // setup() runs create, start, resume and visible before any permission is granted, so
        // MainActivity cannot hand over yet.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TextView label = main.get().findViewById(R.id.infoTextView);
        // The label is filled in asynchronously, so the test idles until it matches instead of
        // reading it straight after setup.
        idleUntil("the build label", () -> "33.0--32--PROD--ONLINE".contentEquals(label.getText()));
        // The grant comes only after the label check, so the hand-over below follows the grant and
        // not the launch.
        grantPermissionsAsUser();
        idleUntil("the next screen", () -> main.get().isFinishing());
        close(main);
        // The next screen is followed as PairingActivity and closed at once, since a fresh install
        // has no pairing to check.
        close(followStartedActivity(PairingActivity.class));
        assertFalse(prefs.getIsFirstTimeLaunched());
        // While the stored screen name is still NA, no request at all reaches the backend.
        assertEquals("no checkPairing for screen name NA", Collections.emptyList(), backend.requests());
    }

    @Test
    public void pairedScreenOpensThePlayerTheStoredTypeNamesAsTheServerDecides() {
        // The backend now knows this screen and answers the pairing check with server id srv-7.
        backend.addScreen("CODE1", "lobby", "u1", "srv-7");
        storeScreen("lobby", "u1", false); // the server's answer outweighs the stored flag
        // With the default player type, the check leads to the Type1 player.
        assertEquals(ScheduleV2Type1Activity.class.getName(), launch());
        assertEquals("lobby", backend.lastBody("checkPairing").optString("screen_name"));
        assertEquals("u1", backend.lastBody("checkPairing").optString("user_id"));
        // The id comes from the checkPairing answer, not from anything stored before the launch.
        assertEquals("srv-7", prefs.getId());
        assertTrue(prefs.getIsPaired());

        // Only the player type changes and the server answer stays the same, so EXOPLAYER alone
        // selects the Type2 player.
        prefs.setVideoType("EXOPLAYER");
        assertEquals(ScheduleV2Type2Activity.class.getName(), launch());

        // Any other player type: the check answers, and navigation stops there.
        prefs.setVideoType("OTHER");
        // Setting the id back to NA lets the wait below see when the check has answered, because
        // the answer writes srv-7 again.
        prefs.setId("NA");
        shadowOf(app).grantPermissions(PERMISSIONS);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil("the pairing check", () -> prefs.getId().equals("srv-7"));
        // One more idle runs anything posted after the answer, so the checks that nothing was
        // started are not made too early.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.get().isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        close(main);
    }

    @Test
    public void screenTheServerDoesNotKnowGoesToPairingAndLosesItsFlag() {
        // The screen is stored as paired, but the backend has no such screen, so the check's
        // answer clears the flag.
        storeScreen("lobby", "u1", true);
        assertEquals(PairingActivity.class.getName(), launch());
        assertFalse(prefs.getIsPaired());
    }

    @Test
    public void withoutTheServerTheStoredFlagDecides() throws IOException {
        storeScreen("lobby", "u1", true);
        // The port has no listener, so checkPairing fails to connect and the stored flag decides
        // the next screen.
        System.setProperty("screeno.backend.origin", closedOrigin());
        assertEquals("server unreachable, paired", ScheduleV2Type1Activity.class.getName(), launch());
        assertTrue(prefs.getIsPaired());

        prefs.setIsPaired(false);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network the label ends in OFFLINE, and the cleared flag now leads to
        // pairing.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(app).grantPermissions(PERMISSIONS);
        // The activity is built here instead of through launch so that its label can be read
        // before it is closed.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil("the next screen", () -> main.get().isFinishing());
        assertEquals("33.0--32--PROD--OFFLINE",
                ((TextView) main.get().findViewById(R.id.infoTextView)).getText().toString());
        close(main);
        assertEquals("offline, not paired", PairingActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void acceptedCodeStoresThePairingAndMainActivityThenOpensThePlayer() {
        backend.addScreen("ABCDE", "lobby", "u1", "srv-9");
        // With no screen stored, MainActivity hands over to pairing first.
        assertEquals(PairingActivity.class.getName(), launch());
        ActivityController<PairingActivity> pairing = Robolectric.buildActivity(PairingActivity.class).setup();
        submit(pairing.get(), "ABCDE");
        idleUntil("pairing to finish", () -> pairing.get().isFinishing());
        assertEquals("ABCDE", backend.lastBody("pairScreenWithDevice").optString("pairing_code"));
        // The request also carries the screen's height and width, though their values are not
        // checked.
        assertTrue(backend.lastBody("pairScreenWithDevice").has("screen_height"));
        assertTrue(backend.lastBody("pairScreenWithDevice").has("screen_width"));
        assertEquals("lobby", prefs.getScreenName());
        assertEquals("u1", prefs.getUserId());
        assertTrue(prefs.getIsPaired());
        // PrefrenceHelper has no getter for the code, so read its file.
        assertEquals("ABCDE", app.getSharedPreferences("screeno_player", Context.MODE_PRIVATE)
                .getString("pairing_code", null));
        close(pairing);

        // Once pairing finishes, it starts MainActivity, which checks the new pairing and opens
        // Type1 with the id srv-9 from the answer.
        assertEquals(ScheduleV2Type1Activity.class.getName(), handOver(followStartedActivity(MainActivity.class)));
        assertEquals("srv-9", prefs.getId());
    }

    @Test
    public void rejectedCodesShowTheirErrorOnTheField() throws Exception {
        backend.addScreen("ABCDE", "lobby", "u1", "srv-9");
        ActivityController<PairingActivity> pairing = Robolectric.buildActivity(PairingActivity.class).setup();
        PairingActivity activity = pairing.get();
        EditText field = activity.findViewById(R.id.enter_code_edit_text);

        // The empty code and the four-character code are rejected on the device, each with its own
        // message; the request count below shows neither was sent.
        submit(activity, "");
        assertEquals("Please enter code", String.valueOf(field.getError()));
        submit(activity, "ABCD");
        assertEquals("Check Code", String.valueOf(field.getError()));

        // A five-character code the backend does not know is sent, and its error appears only
        // after the answer.
        submit(activity, "ZZZZZ");
        idleUntil("the unknown-code error", () -> "Check Pairing Code".equals(String.valueOf(field.getError())));
        assertEquals("only the 5-character code reached the backend", 1, backend.requests().size());
        assertEquals("ZZZZZ", backend.lastBody("pairScreenWithDevice").optString("pairing_code"));
        assertFalse(prefs.getIsPaired());
        // The submit button stays visible after a rejection, so another code can be entered.
        assertTrue(activity.findViewById(R.id.submit_code_button).isShown());

        // A remote's Enter calls the editor action on key down and on key up; it pairs once.
        field.setText("YYYYY");
        field.setError(null);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idleUntil("the error after Enter", () -> "Check Pairing Code".equals(String.valueOf(field.getError())));
        // Waits for the networking executor to drain, so a second late request for YYYYY would be
        // counted before the count is checked.
        awaitIdle(staticValue(ANRequest.class, "EXECUTOR"));
        // One request for ZZZZZ and one for YYYYY, despite two Enter events.
        assertEquals(2, backend.requests().size());

        // From here on, nothing listens at the backend address, so the submit fails to connect
        // instead of getting an answer.
        System.setProperty("screeno.backend.origin", closedOrigin());
        submit(activity, "ABCDE");
        idleUntil("the server error", () -> "Error Communicating to Server".equals(String.valueOf(field.getError())));
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.submit_code_button).isShown());
        close(pairing);
    }

    @Test
    public void configurationFromPairingScreenSetsOrientationAndNextLaunchesPlayer() {
        // Stores a paired screen, so the MainActivity that configuration starts goes on to a
        // player.
        pairedAs("lobby", "u1", "id-1");
        ActivityController<PairingActivity> pairing = Robolectric.buildActivity(PairingActivity.class).setup();
        // The button opens two dialogs in a row, orientation first and player type second.
        pairing.get().findViewById(R.id.configurationButton).performClick();
        // Index 1 picks portrait, and the same index in the next dialog picks EXOPLAYER.
        choose("Orientation", Arrays.asList("landscape", "portrait"), 1);
        choose("Player type", Arrays.asList("VIDEOVIEW", "EXOPLAYER"), 1);
        assertEquals("portrait", prefs.getOrientation());
        assertEquals("EXOPLAYER", prefs.getVideoType());
        // Choosing the player type finishes pairing and starts MainActivity.
        assertTrue(pairing.get().isFinishing());
        close(pairing);

        // Granting the permissions before following MainActivity lets it hand over without waiting
        // on them.
        shadowOf(app).grantPermissions(PERMISSIONS);
        assertEquals(ScheduleV2Type2Activity.class.getName(), handOver(followStartedActivity(MainActivity.class)));

        ActivityController<PairingActivity> again = Robolectric.buildActivity(PairingActivity.class).setup();
        // A new PairingActivity applies the stored orientation, and portrait becomes
        // SCREEN_ORIENTATION_PORTRAIT.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, again.get().getRequestedOrientation());
        close(again);
    }

    @Test
    public void configurationFromPlayerDotsButtonRestartsAtMainWithTheChoice() {
        pairedAs("lobby", "u1", "id-1");
        prefs.setVideoType("EXOPLAYER");
        ActivityController<ScheduleV2Type2Activity> player = Robolectric.buildActivity(ScheduleV2Type2Activity.class).setup();
        // The player's dots button opens the same two dialogs; index 0 picks landscape and
        // VIDEOVIEW.
        player.get().findViewById(R.id.dotsRotation).performClick();
        choose("Orientation", Arrays.asList("landscape", "portrait"), 0);
        choose("Player type", Arrays.asList("VIDEOVIEW", "EXOPLAYER"), 0);
        assertEquals("landscape", prefs.getOrientation());
        assertEquals("VIDEOVIEW", prefs.getVideoType());
        assertTrue(player.get().isFinishing());
        close(player);
        shadowOf(app).grantPermissions(PERMISSIONS);
        // VIDEOVIEW leads back to the Type1 player.
        assertEquals(ScheduleV2Type1Activity.class.getName(), handOver(followStartedActivity(MainActivity.class)));
    }

    // ---- helpers ----

    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    /** Launches MainActivity with the permissions held; returns the class it opened next. */
    private String launch() {
        // Granting first means MainActivity's permission wait passes at once.
        shadowOf(app).grantPermissions(PERMISSIONS);
        return handOver(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Lets MainActivity run its checks; returns the class it opened next. */
    private String handOver(ActivityController<MainActivity> main) {
        // The hand-over waits on asynchronous checks, so the test idles until the activity
        // finishes instead of asserting at once.
        idleUntil("MainActivity to hand over", () -> main.get().isFinishing());
        close(main);
        // getNextStartedActivity takes the intent off the shadow's queue, so each started activity
        // is read once.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private void storeScreen(String name, String userId, boolean paired) {
        // Marks the launch as not the first one, so MainActivity runs the pairing check instead of
        // the fresh-install path.
        prefs.setIsFirstTimeLaunchedToFlase();
        prefs.setScreenName(name);
        prefs.setUserId(userId);
        prefs.setIsPaired(paired);
    }

    private static void submit(PairingActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.enter_code_edit_text)).setText(code);
        activity.findViewById(R.id.submit_code_button).performClick();
    }

    private static void choose(String title, List<String> items, int index) {
        // Idles first so a dialog posted by the click or the previous choice is showing.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(title + " dialog shown", dialog != null && dialog.isShowing());
        assertEquals(title, String.valueOf(shadowOf(dialog).getTitle()));
        // The items are compared as strings and in order.
        assertEquals(items, Arrays.asList(Arrays.stream(shadowOf(dialog).getItems()).map(String::valueOf).toArray()));
        shadowOf(dialog).clickOnItem(index);
        // Idles after the click so the next dialog or the finish has run before the caller goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void close(ActivityController<? extends Activity> controller) {
        // Runs pause, stop and destroy in lifecycle order, as a device would when the activity
        // goes away.
        controller.pause().stop().destroy();
    }

    private static String closedOrigin() throws IOException {
        // Port 0 binds any free port on loopback, and leaving the try block closes the socket, so
        // the returned address has nothing listening.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }
}
