/*
 * Exercises the trip screens against the portal fixture: the trips tab, one device's trip list,
 * and one trip's map, type buttons and remarks. Several checks read static fields
 * (TripsFragment.tripsList, DevicesTripActivity.listView, AppHelper.activeDevices), so the tests
 * wait on those fields instead of holding views from a screen. Trips move between screens as the
 * serializable "device" extra, and the tests use the same extra to start TripActivity directly.
 */
package com.lorveria.securitaseuropenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.lorveria.securitaseuropenew.adapter.DeviceAdapter;
import com.lorveria.securitaseuropenew.adapter.TripAdapter;
import com.lorveria.securitaseuropenew.fragments.TripsFragment;
import com.lorveria.securitaseuropenew.model.Trip;
import com.lorveria.securitaseuropenew.util.AppHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The trips tab, a device's trips, and one trip's route, type and remarks. */
public class TripsTest extends PortalTestBase {

    /**
     * Rows are read as Trip items from the adapter, so ids and fields are compared rather than
     * rendered text.
     */
    private static Trip row(ListView list, int i) {
        return (Trip) list.getAdapter().getItem(i);
    }

    private DevicesTripActivity openDevice(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DevicesTripActivity.class)
                .putExtra("device", device(id));
        DevicesTripActivity screen = start(DevicesTripActivity.class, intent);
        waitFor(() -> DevicesTripActivity.listView.getAdapter() != null);
        return screen;
    }

    /**
     * Builds the Trip from the portal's stored JSON with Gson and passes it in the device extra.
     * This reaches TripActivity without going through any list.
     */
    private TripActivity openTrip(String id) {
        Trip trip = new Gson().fromJson(portal.trip(id), Trip.class);
        return start(TripActivity.class, new Intent(RuntimeEnvironment.getApplication(), TripActivity.class).putExtra("device", trip));
    }

    @Test
    public void tripsTabListsActiveDevicesOrElseTheLatestTripsNamedAfterTheirDevice() {
        // The two sign-ins lead to different lists. The first user gets a DeviceAdapter with two
        // rows, and the second a TripAdapter, so each start is awaited by adapter type.
        start(HomeActivity.class, signIn("anna@example.com"));
        waitFor(() -> TripsFragment.tripsList.getAdapter() instanceof DeviceAdapter);
        assertEquals(2, TripsFragment.tripsList.getAdapter().getCount());

        start(HomeActivity.class, signIn("dana@example.com"));
        waitFor(() -> TripsFragment.tripsList.getAdapter() instanceof TripAdapter);
        ListView list = TripsFragment.tripsList;
        assertEquals(6, list.getAdapter().getCount());
        // The expected order is 106 down to 101, newest first. Each row carries its own device's
        // name, so rows 0 and 3 show different devices.
        String[] ids = {"106", "105", "104", "103", "102", "101"};
        for (int i = 0; i < ids.length; i++) assertEquals(ids[i], row(list, i).id);
        assertEquals("Delivery van", row(list, 0).deviceName);
        assertEquals("Company car", row(list, 3).deviceName);
    }

    @Test
    public void deviceTripsListNewestFirstAndATapOpensTheTrip() {
        signIn("anna@example.com");
        DevicesTripActivity screen = openDevice("1");
        assertEquals("Delivery van", text(screen, R.id.deviceName));
        ListView list = DevicesTripActivity.listView;
        // Trips 102 and 103 are absent because they belong to another device. The remaining four
        // keep newest-first order.
        String[] ids = {"106", "105", "104", "101"};
        assertEquals(ids.length, list.getAdapter().getCount());
        for (int i = 0; i < ids.length; i++) assertEquals(ids[i], row(list, i).id);

        // Clicking position 2 with id 2 acts like a tap on the third row, trip 104. awaitStarted
        // then yields the intent that the tap fired.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        Intent opened = awaitStarted();
        assertEquals(TripActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("104", ((Trip) opened.getSerializableExtra("device")).id);
    }

    @Test
    public void tripShowsNameTypeAndRouteWithStartAndEndMarkers() {
        signIn("anna@example.com");
        TripActivity screen = openTrip("105");
        assertEquals("Evening errand", text(screen, R.id.lblName));
        assertEquals(screen.getString(R.string.txt_private_trip), text(screen, R.id.lblType));

        GoogleMap map = mapOf(screen);
        // The route appears only after the map callback has run, so the test waits for the single
        // polyline. It then compares every point with the portal's stored points to within 1e-9.
        waitFor(() -> map.polylines.size() == 1);
        JsonArray points = portal.trip("105").getAsJsonArray("points");
        assertEquals(points.size(), map.polylines.get(0).points.size());
        for (int i = 0; i < points.size(); i++) {
            LatLng p = map.polylines.get(0).points.get(i);
            assertEquals(points.get(i).getAsJsonObject().get("latitude").getAsDouble(), p.latitude, 1e-9);
            assertEquals(points.get(i).getAsJsonObject().get("longitude").getAsDouble(), p.longitude, 1e-9);
        }
        // Exactly two markers are expected, in the order they were added. The green start marker
        // is at latitude 52.3731 and the red end marker at 52.3520.
        assertEquals(2, map.markers.size());
        assertEquals(BitmapDescriptorFactory.HUE_GREEN, map.markers.get(0).icon.hue, 0);
        assertEquals(52.3731, map.markers.get(0).position.latitude, 1e-9);
        assertEquals(BitmapDescriptorFactory.HUE_RED, map.markers.get(1).icon.hue, 0);
        assertEquals(52.3520, map.markers.get(1).position.latitude, 1e-9);
    }

    @Test
    public void privateBusinessAndRemarksReachThePortalAndBackUpdatesTheList() {
        start(HomeActivity.class, signIn("anna@example.com"));
        // HomeActivity is started and AppHelper.activeDevices is awaited before the device screen
        // opens, so the screens run with the state a signed-in session has built.
        waitFor(() -> AppHelper.activeDevices != null);
        openDevice("1");
        ListView list = DevicesTripActivity.listView;
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        // The intent fired by tapping row 2 is started for real, so trip 104 is reached the way a
        // user reaches it.
        TripActivity trip = start(TripActivity.class, awaitStarted());

        click(trip, R.id.btnPrivate);
        // Each type button must change the label and, checked right after, the portal's isPrivate
        // flag.
        waitFor(() -> text(trip, R.id.lblType).equals(trip.getString(R.string.txt_private_trip)));
        assertTrue(portal.trip("104").get("isPrivate").getAsBoolean());

        ((TextView) trip.findViewById(R.id.txtRemarks)).setText("Toll road");
        // Remarks typed before pressing Business must reach the portal together with that change
        // of type.
        click(trip, R.id.btnBusiness);
        waitFor(() -> text(trip, R.id.lblType).equals(trip.getString(R.string.txt_this_is_a_business_trip)));
        assertFalse(portal.trip("104").get("isPrivate").getAsBoolean());
        assertEquals("Toll road", portal.trip("104").get("remarks").getAsString());

        ((TextView) trip.findViewById(R.id.txtRemarks)).setText("Toll road, 12 EUR");
        // Remarks edited after the last button press must still be saved when going back. Row 2 of
        // the device list must then show them and still be trip 104.
        trip.onBackPressed();
        waitFor(trip::isFinishing);
        assertEquals("Toll road, 12 EUR", portal.trip("104").get("remarks").getAsString());
        waitFor(() -> "Toll road, 12 EUR".equals(row(DevicesTripActivity.listView, 2).remarks));
        assertEquals("104", row(DevicesTripActivity.listView, 2).id);
    }
}
