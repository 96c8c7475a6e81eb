/*
 * Covers the intro tab's page dots and buttons, the buffering dialog of the video screen, and the
 * touch overlay that CustomMapFragment puts over its map. dot reads which drawable resource an
 * ImageView was created from, so the checks compare resource ids, not pixels. Video callbacks are
 * fired by hand through the VideoView shadow, since nothing is actually played.
 */
package com.lorveria.securitaseuropenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.lorveria.securitaseuropenew.Controls.CustomMapFragment;
import com.lorveria.securitaseuropenew.fragments.IntroFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

/** The intro tab, its video screen, and the map's touch overlay. */
public class IntroTest extends PortalTestBase {

    private static int dot(View intro, int id) {
        return shadowOf(((ImageView) intro.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void dotsFollowThePageAndButtonsOpenVideoAndWebsite() {
        // The intro fragment is found among HomeActivity's fragments; on the first page only
        // page_one shows the full dot.
        HomeActivity home = start(HomeActivity.class, signIn("carl@example.com"));
        View intro = home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof IntroFragment).findFirst().get().getView();
        assertEquals(R.drawable.select_full, dot(intro, R.id.page_one));

        ViewPager pager = intro.findViewById(R.id.viewpager);
        // Page index 2 is titled "3", so titles count from one. The full dot moves to page_three,
        // and page_one falls back to the semi dot.
        pager.setCurrentItem(2);
        assertEquals("3", pager.getAdapter().getPageTitle(2));
        assertEquals(R.drawable.select_full, dot(intro, R.id.page_three));
        assertEquals(R.drawable.select_semi, dot(intro, R.id.page_one));

        clickText(intro, R.string.btn_play_video);
        assertEquals(VideoViewActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Only the action and an http or https scheme are checked, not the address itself.
        clickText(intro, R.string.btn_website);
        Intent web = nextStarted();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getData().getScheme().matches("https?"));
    }

    @Test
    public void bufferingDialogStaysUntilPreparedThenVideoPlaysOrUntilAnError() {
        // The buffering dialog must be up as soon as the screen is set up, before the video is
        // prepared.
        VideoView video = Robolectric.buildActivity(VideoViewActivity.class).setup().get().findViewById(R.id.VideoView);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(dialog.getContext().getString(R.string.txt_buffering),
                shadowOf((ProgressDialog) dialog).getMessage().toString());
        assertFalse(video.isPlaying());

        // The listener is given a null MediaPlayer, so this check depends on it not touching the
        // player. Preparing must close the dialog and start playback.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertFalse(dialog.isShowing());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertTrue(video.isPlaying());

        // A second screen with its own dialog shows that an error, like preparing, closes the
        // buffering dialog.
        VideoView failing = Robolectric.buildActivity(VideoViewActivity.class).setup().get().findViewById(R.id.VideoView);
        Dialog buffering = ShadowDialog.getLatestDialog();
        shadowOf(failing).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertFalse(buffering.isShowing());
    }

    @Test
    public void mapOverlayCoversTheMapAndNeverConsumesATouch() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CustomMapFragment map = new CustomMapFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, map).commitNow();
        ViewGroup layout = (ViewGroup) map.getView();
        // The overlay is the fragment layout's last child and matches its parent both ways, so it
        // lies over the whole map.
        View overlay = layout.getChildAt(layout.getChildCount() - 1);
        assertTrue(overlay instanceof CustomMapFragment.TouchInterceptLayout);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().height);

        long t = SystemClock.uptimeMillis();
        // A down event at (5, 5) returns false from the overlay's dispatch, so the overlay never
        // claims the touch and the gesture is left for other handling.
        assertFalse(overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0)));
    }
}
