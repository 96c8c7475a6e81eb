package com.lorveria.securitaseuropenew;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.Gson;

import com.lorveria.securitaseuropenew.fragments.DeviceFragment;
import com.lorveria.securitaseuropenew.fragments.TransportFragment;
import com.lorveria.securitaseuropenew.fragments.TripsFragment;
import com.lorveria.securitaseuropenew.model.Device;
import com.lorveria.securitaseuropenew.util.AppHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.PortalServer;

/**
 * Shared by the tests: the portal stand-in on 127.0.0.1, the app's static state cleared before
 * each test, a login through LoginActivity, and the wait for the portal's answer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTestBase {
    protected PortalServer portal;

    @Before
    public void startPortal() throws Exception {
        for (Class<?> c : new Class<?>[] {AppHelper.class, DeviceFragment.class, TripsFragment.class,
                TransportFragment.class, DevicesTripActivity.class}) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) || Modifier.isFinal(m) || f.getType() == int.class) continue;
                f.setAccessible(true);
                f.set(null, f.getType() == boolean.class ? (Object) false : null);
            }
        }
        AppHelper.useSessions = true;
        portal = new PortalServer();
        System.setProperty("portal.url", portal.start());
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    /** Runs the main looper until the condition holds, as the portal's answers arrive. */
    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity that the app started, or null. */
    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits for the app to start an activity and returns its intent. */
    protected static Intent awaitStarted() {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = nextStarted()) != null);
        return started[0];
    }

    /** Types the credentials into LoginActivity and presses its button, as a user does. */
    protected static LoginActivity typeLogin(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        while (nextStarted() != null) ;
        ((EditText) login.findViewById(R.id.txtEmail)).setText(username);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.button_activate).performClick();
        return login;
    }

    /** Logs in through LoginActivity and returns the HomeActivity intent that it starts. */
    protected static Intent signIn(String username) {
        typeLogin(username, username.substring(0, username.indexOf('@')) + "-pass");
        return awaitStarted();
    }

    protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    /** Pulls the list down, as the user does to reload it. */
    protected static void pullToRefresh(View swipeContainer) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipeContainer)).onRefresh();
    }

    /** The map that the screen's map fragment hands out. */
    protected static GoogleMap mapOf(FragmentActivity screen) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    /** The portal's device as the app's model class. */
    protected Device device(String id) {
        return new Gson().fromJson(portal.device(id), Device.class);
    }

    /** Clicks the view under root that shows the given text (the buttons that have no id). */
    protected static void clickText(View root, int text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, root.getContext().getString(text), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.get(0).performClick());
    }
}
