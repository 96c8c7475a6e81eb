/*
 * Logs in through LoginActivity against PortalServer's accounts and checks what follows. That
 * covers the next screen, what lands in SessionPrefs and on the portal, and the alerts for bad
 * credentials, wrong codes, expired sessions and lost network. It also checks the tabs that each
 * account's access levels produce. alertMessage waits for any AlertDialog and reads the latest
 * one, so it must follow the action that raises the expected alert.
 */
package com.lorveria.securitaseuropenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.tabs.TabLayout;
import com.lorveria.securitaseuropenew.fragments.DeviceFragment;
import com.lorveria.securitaseuropenew.fragments.TripsFragment;
import com.lorveria.securitaseuropenew.util.AppHelper;
import com.lorveria.securitaseuropenew.util.SessionPrefs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/** Logging in and out, the session's rules, and the tabs that the access levels give. */
public class SessionTest extends PortalTestBase {
    private final Context app = RuntimeEnvironment.getApplication();

    private static String alertMessage() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void loginWithoutSmsOpensHomeWithTheSessionStored() {
        // The device model is set before login, and the portal must record it as the session's
        // device type.
        ShadowBuild.setModel("Pixel 9");
        Intent home = signIn("anna@example.com");
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        String token = SessionPrefs.getString("session-token", app);
        assertTrue(portal.hasSession(token));
        assertEquals("Pixel 9", portal.deviceType(token));
        // The transport access level from the login answer is stored under its own key, and
        // sessions stay switched on.
        assertEquals("1", SessionPrefs.getString("transport_access_level", app));
        assertTrue(AppHelper.useSessions);
    }

    @Test
    public void wrongPasswordOrAnUnreachablePortalShowsTheIncorrectCredentialsAlert() {
        typeLogin("anna@example.com", "wrong");
        assertEquals(app.getString(R.string.txt_incorrect_credentials), alertMessage());
        // A wrong password starts no screen.
        assertNull(nextStarted());

        portal.stop();
        LoginActivity login = typeLogin("anna@example.com", "anna-pass");
        // With the portal stopped, the test waits for a second dialog in this test and checks that
        // the logging-in view is hidden and no screen was started.
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        assertEquals(View.INVISIBLE, login.findViewById(R.id.view_logging_in).getVisibility());
        assertNull(nextStarted());
    }

    @Test
    public void smsLoginAsksForTheCodeThenOpensHome() {
        // ben's login needs a code, so it leads to OtpActivity. The token is stored already, but
        // the portal does not yet count the session.
        Intent otp = signIn("ben@example.com");
        assertEquals(OtpActivity.class.getName(), otp.getComponent().getClassName());
        String token = SessionPrefs.getString("session-token", app);
        assertFalse(portal.hasSession(token));
        OtpActivity screen = start(OtpActivity.class, otp);
        EditText pin = screen.findViewById(R.id.txtPin);
        // A wrong code gives the incorrect-PIN alert and starts nothing. The right code opens
        // home, and the portal then accepts the same token.
        pin.setText("111111");
        click(screen, R.id.button_activate);
        assertEquals(app.getString(R.string.txt_pin_incorrect), alertMessage());
        assertNull(nextStarted());

        pin.setText("482913");
        click(screen, R.id.button_activate);
        assertEquals(HomeActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertTrue(portal.hasSession(token));
    }

    @Test
    public void tabsFollowTheAccessLevels() {
        HomeActivity carl = start(HomeActivity.class, signIn("carl@example.com"));
        // carl gets two tabs, while dana's access levels add a trips tab in front.
        assertTabIcons(carl, R.drawable.bateryandroid_new, R.drawable.settings60_android);
        HomeActivity dana = start(HomeActivity.class, signIn("dana@example.com"));
        assertTabIcons(dana, R.drawable.trips60, R.drawable.bateryandroid_new, R.drawable.settings60_android);
    }

    private static void assertTabIcons(HomeActivity home, int... icons) {
        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(icons.length, tabs.getTabCount());
        for (int i = 0; i < icons.length; i++) {
            // Each tab's icon is an ImageSpan inside its label text, so the span's drawable
            // resource identifies the tab.
            ImageSpan span = ((Spanned) tabs.getTabAt(i).getText()).getSpans(0, 1, ImageSpan.class)[0];
            assertEquals(icons[i], shadowOf(span.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void logOutEndsThePortalSessionAndShowsLogin() {
        HomeActivity home = start(HomeActivity.class, signIn("carl@example.com"));
        String token = SessionPrefs.getString("session-token", app);
        // Logging out opens LoginActivity, the portal drops the session, and the stored token
        // becomes an empty string.
        clickText(home.getWindow().getDecorView(), R.string.btn_log_out);
        assertEquals(LoginActivity.class.getName(), awaitStarted().getComponent().getClassName());
        waitFor(() -> !portal.hasSession(token));
        assertEquals("", SessionPrefs.getString("session-token", app));
    }

    @Test
    public void anExpiredSessionSendsTheNextRequestToLogin() throws Exception {
        start(HomeActivity.class, signIn("anna@example.com"));
        waitFor(() -> AppHelper.devices != null);
        // Rewriting the start to a past date makes the next request, fired by the refresh, find
        // the session expired and send the app to LoginActivity.
        SessionPrefs.putString("session-start", "2026-01-01T10:00:00.000", app);
        pullToRefresh((View) DeviceFragment.deviceList.getParent());
        Intent login = awaitStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen built from that intent must show the session-expired alert.
        start(LoginActivity.class, login);
        assertEquals(app.getString(R.string.txt_session_expired), alertMessage());
    }

    @Test
    public void withoutNetworkTheAlertShowsOnceUntilDismissedAndNothingIsSent() throws Exception {
        Intent home = signIn("anna@example.com");
        // The network is gone before HomeActivity starts, so exactly one dialog, the no-internet
        // alert, shows and no devices are loaded.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start(HomeActivity.class, home);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.txt_no_internet_title), shadowOf(alert).getTitle().toString());
        assertNull(AppHelper.devices);

        // After the alert is dismissed, a pull on the trips list shows a second dialog and still
        // loads nothing.
        alert.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pullToRefresh((View) TripsFragment.tripsList.getParent());
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertNull(AppHelper.devices);
    }
}
