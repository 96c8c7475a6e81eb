/*
 * Drives the device list, its search, the device screen and the arm and disarm flow under
 * Robolectric against the local PortalServer. Each test signs in as anna, whose portal account
 * answers with three devices, and then runs the main looper until the adapter or screen shows the
 * answer. A device screen is opened in one of two ways. One is by clicking a list row and picking
 * up the intent that click starts; the other is by starting it directly with a Gson copy of the
 * portal's device. Edits to the portal's device JSON play the part of server-side changes, which
 * refresh, polling or arming must bring back into the app.
 */
package com.lorveria.securitaseuropenew;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.android.gms.maps.GoogleMap;
import com.lorveria.securitaseuropenew.adapter.DeviceAdapter;
import com.lorveria.securitaseuropenew.fragments.DeviceFragment;
import com.lorveria.securitaseuropenew.util.AppHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The device list, its search, and the device, arm and disarm screens. */
public class DeviceTest extends PortalTestBase {
    /**
     * Set by openList and read by the search test, which needs the activity to find the search
     * box.
     */
    private HomeActivity home;

    /**
     * DeviceFragment keeps its list in a static field, so this is the list of the fragment created
     * last; PortalTestBase nulls it before each test.
     */
    private static ListView list() {
        return DeviceFragment.deviceList;
    }

    /**
     * Reads the adapter's own device list rather than AppHelper.devices, so the result reflects
     * whatever search filter is applied.
     */
    private static List<String> names() {
        List<String> names = new ArrayList<>();
        ((DeviceAdapter) list().getAdapter()).getDevices().forEach(d -> names.add(d.name));
        return names;
    }

    /**
     * Waits for exactly three rows, anna's full portal list; a test that changed the portal's
     * device count would sit here until waitFor's 10-second deadline fails it.
     */
    private void openList() {
        home = start(HomeActivity.class, signIn("anna@example.com"));
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() == 3);
    }

    /**
     * The sign-in only stores a session; the HomeActivity intent it returns is dropped, and the
     * device screen is built directly with the device as a Serializable extra.
     */
    private DeviceActivity openDevice(String id) {
        signIn("anna@example.com");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceActivity.class);
        return start(DeviceActivity.class, intent.putExtra("device", device(id)));
    }

    @Test
    public void deviceListLoadsFromThePortalAndPullToRefreshReloadsIt() throws Exception {
        openList();
        assertEquals(asList("Delivery van", "Company car", "Trailer"), names());
        // Row 1 is the Company car (portal id 2), the armed device, so its armed icon must show.
        View armedRow = list().getAdapter().getView(1, null, list());
        assertEquals(View.VISIBLE, armedRow.findViewById(R.id.armed_icon).getVisibility());
        portal.device("3").addProperty("name", "Low trailer");
        // Renaming device 3 on the portal and firing the refresh listener must bring the new name
        // into the list.
        pullToRefresh((View) list().getParent());
        waitFor(() -> names().contains("Low trailer"));
    }

    @Test
    public void withoutNetworkAtFirstPullToRefreshLoadsTheList() throws Exception {
        // The network is missing only while HomeActivity is created, so the first load cannot
        // reach the portal. Restoring it before the pull means the three rows can only come from
        // the refresh.
        Intent intent = signIn("anna@example.com");
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start(HomeActivity.class, intent);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        pullToRefresh((View) list().getParent());
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() == 3);
    }

    @Test
    public void leavingTheListBeforeAnUnreachablePortalAnswersOnlyHidesTheLoader() throws Exception {
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class, signIn("anna@example.com")).setup();
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getCount() == 3);
        // With the first load done, the portal is stopped so the refresh request fails. The screen
        // is then destroyed before the failure arrives, and the test passes once the latest dialog
        // has ended up hidden.
        portal.stop();
        pullToRefresh((View) list().getParent());
        screen.pause().stop().destroy();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void searchNarrowsByPlateCodeAndName() {
        openList();
        EditText search = home.findViewById(R.id.inputSearch);
        // Each query matches just one device, and "xy-987" arrives in lower case, so matching
        // ignores case; every query is applied through the search action.
        for (String[] query : new String[][] {{"xy-987", "Company car"}, {"TRK-003", "Trailer"}, {"delivery", "Delivery van"}}) {
            search.setText(query[0]);
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            assertEquals(asList(query[1]), names());
        }
        search.setText("nothing like it");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(names().isEmpty());
        // No search action follows the clearing, so an empty box must restore all three rows by
        // itself.
        search.setText("");
        assertEquals(3, names().size());

        // A fresh adapter over AppHelper.devices: "director" matches the Company car's alias
        // "Director", and its filter publishes on the main looper, hence the waitFor before each
        // check.
        DeviceAdapter adapter = new DeviceAdapter(home, R.layout.table_device, AppHelper.devices);
        adapter.getFilter().filter("director");
        waitFor(() -> adapter.getDevices().size() == 1);
        assertEquals(1, adapter.getCount());
        assertEquals("Company car", adapter.getDevices().get(0).name);
        adapter.getFilter().filter("UTRECHT");
        waitFor(() -> adapter.getDevices().get(0).name.equals("Trailer"));
    }

    @Test
    public void deviceScreenShowsTheDevicePollsThePortalAndUpdatesTheList() {
        openList();
        // Clicking row 1 starts DeviceActivity for device 2; awaitStarted picks up that intent, so
        // the screen gets exactly what the list sent.
        list().performItemClick(list().getAdapter().getView(1, null, list()), 1, 1);
        DeviceActivity screen = start(DeviceActivity.class, awaitStarted());
        GoogleMap map = mapOf(screen);
        assertEquals("Director", text(screen, R.id.lblAlias));
        assertEquals("unknown", text(screen, R.id.lblDescription));
        assertEquals(1, map.markers.size());
        assertEquals(50.8467, map.markers.get(0).position.latitude, 1e-9);
        // Device 2 is armed, so its screen draws one circle with the armed radius of 150.
        assertEquals(150, map.circles.get(0).radius, 0);

        portal.device("2").addProperty("alias", "Boss");
        // Advancing the main looper's clock by 10 seconds is enough for the screen's poll to run
        // and fetch the alias changed on the portal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> text(screen, R.id.lblAlias).equals("Boss"));
        // A single circle after the poll means the redraw replaces the old circle instead of
        // adding one.
        assertEquals(1, map.circles.size());
        // Going back must carry the polled alias into row 1 of the list adapter.
        screen.onBackPressed();
        assertEquals("Boss", ((DeviceAdapter) list().getAdapter()).getDevices().get(1).alias);
    }

    @Test
    public void disarmAsksFirstThenUnarmsThePortalDevice() {
        DeviceActivity screen = openDevice("2");
        GoogleMap map = mapOf(screen);
        // Device 2 is armed, so the same button disarms, and it first asks to confirm with the
        // unarm message.
        click(screen, R.id.btnArm);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.txt_unarm_confirm), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the positive answer sends the unarm. The portal flag turns false, the button reads
        // "Arm" and the circle is removed.
        waitFor(() -> !portal.device("2").get("armed").getAsBoolean());
        waitFor(() -> text(screen, R.id.btnArm).equals("Arm"));
        assertTrue(map.circles.isEmpty());
    }

    @Test
    public void armDrawsTheChosenRadiusAndArmsThePortalDeviceWithIt() {
        // Device 1 starts unarmed, so its arm button opens DeviceArmActivity instead of a
        // confirmation.
        DeviceActivity status = openDevice("1");
        mapOf(status);
        click(status, R.id.btnArm);
        DeviceArmActivity arm = start(DeviceArmActivity.class, awaitStarted());
        GoogleMap map = mapOf(arm);
        ((SeekBar) arm.findViewById(R.id.sbRadius)).setProgress(4);
        assertEquals(1, map.circles.size());
        assertEquals(10, map.circles.get(0).radius, 0);
        assertEquals(52.3731, map.circles.get(0).center.latitude, 1e-9);

        // Arming finishes the arm screen and stores the armed flag and the radius of 10 on the
        // portal. The status screen left behind must then read "Disarm" and redraw its circle at
        // 10.
        clickText(arm.getWindow().getDecorView(), R.string.txt_arm);
        waitFor(arm::isFinishing);
        assertTrue(portal.device("1").get("armed").getAsBoolean());
        assertEquals(10, portal.device("1").get("armedRadius").getAsDouble(), 0);
        assertEquals("Disarm", text(status, R.id.btnArm));
        assertEquals(10, mapOf(status).circles.get(0).radius, 0);
    }
}
