package net.galrinia.screenoplayer;

import net.galrinia.screenoplayer.main.MainActivity;
import net.galrinia.screenoplayer.pairing.PairingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in Robolectric, its host here, against the backend stand-in, and prints what each
 * screen it reaches shows. Run it with: mvn -q test -Dtest=Start
 */
public class Start extends PlayerTestBase {

    @Test
    public void start() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil("the build label", () -> main.get().findViewById(R.id.infoTextView).isShown());
        System.out.println("== MainActivity\n" + visibleTexts(main.get().getWindow().getDecorView()));
        grantPermissionsAsUser();
        idleUntil("the next screen", () -> main.get().isFinishing());
        ActivityController<PairingActivity> pairing = followStartedActivity(PairingActivity.class);
        System.out.println("== PairingActivity\n" + visibleTexts(pairing.get().getWindow().getDecorView()));
        main.pause().stop().destroy();
        pairing.pause().stop().destroy();
    }
}
