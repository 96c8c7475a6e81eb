/*
 * Exercises the location history screen for one device. Its checks cover the default time window,
 * the route redrawn after the start bound changes, clearing back to the default, and the limits
 * the time picker puts on each bound. Screens open with the device as the "device" extra after a
 * sign-in that only stores the session. A picker is the latest AlertDialog after clicking
 * btnStartTime or btnStopTime; pick reports what the picker kept, so any clamping shows up in its
 * returned text.
 */
package com.lorveria.securitaseuropenew;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The location history: its time window, its filter and its time limits. */
public class LocationsTest extends PortalTestBase {

    private DeviceLocationsActivity openHistory(String id) {
        signIn("anna@example.com");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceLocationsActivity.class);
        return start(DeviceLocationsActivity.class, intent.putExtra("device", device(id)));
    }

    private static AlertDialog openPicker(DeviceLocationsActivity screen, int button) {
        click(screen, button);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Sets the picker's time as a user turns the wheels, and returns the time it then shows. */
    private static String pick(AlertDialog picker, int hour, int minute) {
        TimePicker time = picker.findViewById(R.id.time_picker);
        // The minute is set before the hour. The result is not zero-padded, so 12:05 comes back as
        // "12:5".
        time.setMinute(minute);
        time.setHour(hour);
        return time.getHour() + ":" + time.getMinute();
    }

    /**
     * The year is fixed at 2026 and DatePicker months count from zero, so a month of 10 means
     * November.
     */
    private static void setDay(AlertDialog picker, int month, int day) {
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(2026, month, day);
    }

    @Test
    public void historyDrawsTheRouteOfTheHourBeforeTheLastUpdate() {
        DeviceLocationsActivity screen = openHistory("1");
        GoogleMap map = mapOf(screen);
        // Device 1's default window runs from 13:30 to 14:31 on 01-12-2026, shown as
        // day-month-year on a 24-hour clock.
        assertEquals("01-12-2026 13:30", text(screen, R.id.btnStartTime));
        assertEquals("01-12-2026 14:31", text(screen, R.id.btnStopTime));
        waitFor(() -> map.polylines.size() == 1);
        // The route has four points but three markers. The middle marker is titled with its own
        // time, and the last sits at the device's position, 52.3731.
        assertEquals(4, map.polylines.get(0).points.size());
        assertEquals(3, map.markers.size());
        assertEquals(52.3650, map.markers.get(1).position.latitude, 1e-9);
        assertEquals("01-12-2026 13:40", map.markers.get(1).title);
        assertEquals(52.3731, map.markers.get(2).position.latitude, 1e-9);
    }

    @Test
    public void filterReloadsTheChosenWindowClearResetsItAndUnarmReachesTheDeviceScreen() {
        signIn("anna@example.com");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceActivity.class);
        DeviceActivity status = start(DeviceActivity.class, intent.putExtra("device", device("2")));
        // Opening history from device 2's screen keeps that screen underneath, so the arm state
        // changed here can be checked there afterwards.
        click(status, R.id.btnHistory);
        DeviceLocationsActivity screen = start(DeviceLocationsActivity.class, awaitStarted());
        GoogleMap map = mapOf(screen);
        waitFor(() -> map.polylines.size() == 1);
        assertEquals(3, map.polylines.get(0).points.size());

        AlertDialog picker = openPicker(screen, R.id.btnStartTime);
        // Moving the start back to 10:00 and pressing Set must update the button and reload a
        // route of four points.
        pick(picker, 10, 0);
        picker.findViewById(R.id.btnSet).performClick();
        assertEquals("01-12-2026 10:00", text(screen, R.id.btnStartTime));
        waitFor(() -> map.polylines.size() == 1 && map.polylines.get(0).points.size() == 4);
        assertEquals(3, map.markers.size());

        // Clear returns the start to the default of 10:45 and the route to its three default
        // points.
        clickText(screen.getWindow().getDecorView(), R.string.btn_clear_filter);
        assertEquals("01-12-2026 10:45", text(screen, R.id.btnStartTime));
        waitFor(() -> map.polylines.size() == 1);
        assertEquals(3, map.polylines.get(0).points.size());

        // Unarming from the history screen swaps the Unarm button for Arm and clears the portal's
        // flag; Arm then opens DeviceArmActivity.
        click(screen, R.id.btnUnarm);
        waitFor(() -> screen.findViewById(R.id.btnArm).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.btnUnarm).getVisibility());
        assertEquals(false, portal.device("2").get("armed").getAsBoolean());
        click(screen, R.id.btnArm);
        assertEquals(DeviceArmActivity.class.getName(), awaitStarted().getComponent().getClassName());
        // Back on device 2's screen, the button reads "Arm", so the change made here reached that
        // screen.
        screen.onBackPressed();
        assertEquals("Arm", text(status, R.id.btnArm));
    }

    @Test
    public void timePickerKeepsEachBoundWithinItsLimitOnTheSameDateOnly() {
        DeviceLocationsActivity screen = openHistory("2");
        AlertDialog start = openPicker(screen, R.id.btnStartTime);
        // Both pickers clamp a requested 12:05 to 11:46 on the default date, and Cancel leaves
        // each bound as it was.
        assertEquals("11:46", pick(start, 12, 5));
        start.findViewById(R.id.btnCancel).performClick();
        AlertDialog stop = openPicker(screen, R.id.btnStopTime);
        assertEquals("11:46", pick(stop, 12, 5));
        stop.findViewById(R.id.btnCancel).performClick();

        start = openPicker(screen, R.id.btnStartTime);
        // With both bounds moved to 1 November, 12:05 is kept as asked, so the 11:46 limit applies
        // only on its own date.
        setDay(start, 10, 1);
        start.findViewById(R.id.btnSet).performClick();
        stop = openPicker(screen, R.id.btnStopTime);
        setDay(stop, 10, 1);
        assertEquals("12:5", pick(stop, 12, 5));
    }
}
