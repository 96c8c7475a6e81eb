/*
 * Drives the transports tab of HomeActivity against the portal fixture. The tests check the three
 * listed rows, rename a transport in the portal and pull to refresh, then start and test a
 * transport in TransportActivity. They check both the screen and the state the portal stored. Rows
 * are read through the static TransportFragment.transportList, so each test opens the tab first.
 */
package com.lorveria.securitaseuropenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.lorveria.securitaseuropenew.fragments.TransportFragment;
import com.lorveria.securitaseuropenew.model.Transport;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The transports tab and starting or testing one transport. */
public class TransportTest extends PortalTestBase {

    private static void openTransportsTab() {
        HomeActivity home = start(HomeActivity.class, signIn("anna@example.com"));
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(2);
        // Idling the main looper after switching the pager to page 2 runs the queued work, so the
        // transports fragment can set up its static list before the wait.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> TransportFragment.transportList != null && TransportFragment.transportList.getAdapter() != null);
    }

    /** The name and state that the list's row shows. */
    private static String row(int i) {
        ListView list = TransportFragment.transportList;
        // A null convertView makes the adapter build a fresh row. The text therefore comes from
        // the adapter's current item, not from a recycled view.
        View v = list.getAdapter().getView(i, null, list);
        return ((TextView) v.findViewById(R.id.name)).getText() + " / " + ((TextView) v.findViewById(R.id.state)).getText();
    }

    private TransportActivity open(String id) {
        Transport t = new Gson().fromJson(portal.transport(id), Transport.class);
        return start(TransportActivity.class, new Intent(RuntimeEnvironment.getApplication(), TransportActivity.class).putExtra("device", t));
    }

    @Test
    public void transportsListLoadsAndPullToRefreshReloadsIt() throws Exception {
        openTransportsTab();
        assertEquals(3, TransportFragment.transportList.getAdapter().getCount());
        assertEquals("Cash transport Rotterdam / Planned", row(0));
        assertEquals("Jewellery shipment / Started", row(1));
        assertEquals("Art transfer / Tested", row(2));

        // The rename of transport 202 in the portal's data is only expected on screen after the
        // pull-to-refresh has reloaded the list, which is why row 1 is awaited.
        portal.transport("202").addProperty("name", "Diamond shipment");
        pullToRefresh((View) TransportFragment.transportList.getParent());
        waitFor(() -> row(1).equals("Diamond shipment / Started"));
    }

    @Test
    public void startThenTestATransport() {
        openTransportsTab();
        TransportActivity screen = open("201");
        assertEquals("Planned", text(screen, R.id.state));
        click(screen, R.id.btnStart);
        waitFor(() -> text(screen, R.id.state).equals("Started"));
        // The portal keeps the state in lower case ("started"), while the screen shows the label
        // "Started", so both sides are checked separately.
        assertEquals("started", portal.transport("201").get("state").getAsString());
        assertEquals(View.GONE, screen.findViewById(R.id.btnStart).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btnTest).getVisibility());
        // Going back must finish the screen. After the looper idles, row 0 of the tab must read
        // Started, which shows that the list picked up the change without a manual refresh.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cash transport Rotterdam / Started", row(0));

        // Resetting 201 to planned in the portal lets the same transport be opened again, so that
        // the test button can be exercised from the Planned state.
        portal.transport("201").addProperty("state", "planned");
        TransportActivity again = open("201");
        click(again, R.id.btnTest);
        waitFor(() -> text(again, R.id.state).equals("Tested"));
        assertEquals("tested", portal.transport("201").get("state").getAsString());
    }
}
