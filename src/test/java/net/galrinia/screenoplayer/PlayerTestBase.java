package net.galrinia.screenoplayer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazonaws.event.ProgressListenerCallbackExecutor;
import com.androidnetworking.common.ANRequest;
import com.karumi.dexter.DexterActivity;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.galrinia.screenoplayer.helpers.PrefrenceHelper;
import net.galrinia.screenoplayer.helpers.analyticslogger.AnalyticsDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import backend.BackendStandIn;

/**
 * Runs the app as the manifest builds it (App, activities, service) against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestBase {
    protected BackendStandIn backend;
    protected App app;

    @Before
    public void startBackend() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        backend = BackendStandIn.start();
        System.setProperty("screeno.backend.origin", backend.origin());
        app = (App) RuntimeEnvironment.getApplication();
        // These singletons would otherwise keep an earlier test's application and endpoint.
        clearStatic(App.class, "awsIotMqttManager");
        clearStatic(App.class, "s3Client");
        clearStatic(AnalyticsDatabase.class, "analyticsDatabase");
    }

    /**
     * Lets this test's uploads end first: an AsyncTask posts the log on the networking stand-in's
     * threads, and its first S3 put starts the second on the SDK's progress thread. The origin stays
     * set, so work that still outlives the test meets the stopped backend on loopback.
     */
    @After
    public void stopBackend() throws Exception {
        awaitIdle((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR);
        ExecutorService progress = staticValue(ProgressListenerCallbackExecutor.class, "executor");
        progress.submit(() -> { }).get(15, TimeUnit.SECONDS);
        awaitIdle(staticValue(ANRequest.class, "EXECUTOR"));
        App.getAwsIotMqttManager().disconnect();
        backend.stop();
    }

    /** Waits until the pool runs nothing, queues nothing and has finished nothing for 50 ms. */
    protected static void awaitIdle(ThreadPoolExecutor pool) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        long completed = -1;
        while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || pool.getCompletedTaskCount() != completed) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the app's background work");
            }
            completed = pool.getCompletedTaskCount();
            Thread.sleep(50);
        }
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** A private static field's value, for what the app keeps to itself (its handlers). */
    protected static <T> T staticValue(Class<?> type, String name) {
        return fieldValue(null, type, name);
    }

    /** A private field's value of the owner (null for a static field) declared by the type. */
    @SuppressWarnings("unchecked")
    protected static <T> T fieldValue(Object owner, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Stores what a paired device has, and lets the backend know the screen. */
    protected PrefrenceHelper pairedAs(String screenName, String userId, String id) {
        backend.addScreen("CODE1", screenName, userId, id);
        PrefrenceHelper prefrenceHelper = new PrefrenceHelper();
        prefrenceHelper.setIsFirstTimeLaunchedToFlase();
        prefrenceHelper.setScreenName(screenName);
        prefrenceHelper.setUserId(userId);
        prefrenceHelper.setId(id);
        prefrenceHelper.setIsPaired(true);
        return prefrenceHelper;
    }

    /** Idles the main looper until the condition holds; background work posts its answers there. */
    protected static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Answers Dexter's permission request as a user who allows everything. */
    protected void grantPermissionsAsUser() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent dexterIntent = shadowOf(app).getNextStartedActivity();
        ActivityController<DexterActivity> dexter = Robolectric.buildActivity(DexterActivity.class, dexterIntent).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter.get()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        dexter.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Follows the next activity the app started, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> followStartedActivity(Class<T> expected) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " to be started, got " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** The visible views with text, as "id: text" lines. */
    public static String visibleTexts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.isShown()) {
            if (view instanceof TextView) {
                String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
                out.append(id).append(": ").append(((TextView) view).getText()).append('\n');
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.append(visibleTexts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out.toString();
    }
}
