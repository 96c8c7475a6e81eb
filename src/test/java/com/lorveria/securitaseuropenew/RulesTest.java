/*
 * Checks AppHelper and ApiClient rules directly, without screens. They cover when a stored session
 * counts as valid, how active devices are picked, and how dates format and parse. Session fields
 * are written straight into SessionPrefs, so each case can leave one part empty or stale.
 */
package com.lorveria.securitaseuropenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorveria.securitaseuropenew.model.Device;
import com.lorveria.securitaseuropenew.util.ApiClient;
import com.lorveria.securitaseuropenew.util.AppHelper;
import com.lorveria.securitaseuropenew.util.SessionPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The session, device and date rules that the screens rest on. */
public class RulesTest extends PortalTestBase {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Writes the three keys that session validity reads, with the start stored as an ISO
     * timestamp.
     */
    private void session(String token, long startMillis, String validity) {
        SessionPrefs.putString("session-token", token, app);
        SessionPrefs.putString("session-start", AppHelper.formatIsoTimestamp(startMillis), app);
        SessionPrefs.putString("session-validity", validity, app);
    }

    @Test
    public void sessionIsValidOnlyWhenCompleteAndNotExpired() {
        long now = AppHelper.currentUtcDate().getTime();
        // With sessions switched off, the check passes whatever is stored.
        AppHelper.useSessions = false;
        assertTrue(ApiClient.isSessionValid(app));
        AppHelper.useSessions = true;
        // An empty token, an empty start or an empty validity each makes the session invalid, even
        // when the other parts are fine.
        session("", now, "3600");
        assertFalse(ApiClient.isSessionValid(app));
        session("token", now, "3600");
        assertTrue(ApiClient.isSessionValid(app));
        SessionPrefs.putString("session-start", "", app);
        assertFalse(ApiClient.isSessionValid(app));
        session("token", now, "");
        assertFalse(ApiClient.isSessionValid(app));
        // Starting two hours back with a validity of "3600" must count as expired.
        session("token", now - 2 * 3600 * 1000L, "3600");
        assertFalse(ApiClient.isSessionValid(app));
    }

    @Test
    public void filterActiveDevicesKeepsTheActiveOnesInOrder() {
        // AppHelper.devices was nulled before the test, yet the filter must still leave an empty,
        // non-null list.
        AppHelper.filterActiveDevices();
        assertTrue(AppHelper.activeDevices.isEmpty());
        Device a = device("1"), b = device("2"), off = device("3");
        // From the order a, off, b, the inactive device 3 is dropped and the rest keep their
        // order.
        AppHelper.devices = new ArrayList<>(Arrays.asList(a, off, b));
        AppHelper.filterActiveDevices();
        assertEquals(Arrays.asList(a, b), AppHelper.activeDevices);
    }

    @Test
    public void datesShowOnA24HourClockAndRoundTrip() {
        // 21:30 stays 21:30 and midnight shows as 00, so the formats use a 24-hour clock. A
        // format-then-parse round trip gives back the same milliseconds, and unparseable text
        // gives null.
        assertEquals("01-12-2026 21:30", AppHelper.formatTimestamp("2026-12-01T21:30:00.000"));
        Calendar afterMidnight = Calendar.getInstance();
        afterMidnight.set(2026, Calendar.DECEMBER, 2, 0, 15, 30);
        long t = afterMidnight.getTimeInMillis();
        assertTrue(AppHelper.formatIsoTimestamp(t).startsWith("2026-12-02T00:15:30."));
        assertEquals(t, AppHelper.parseIsoDate(AppHelper.formatIsoTimestamp(t)).getTime());
        assertNull(AppHelper.parseIsoDate("not a date"));
    }
}
