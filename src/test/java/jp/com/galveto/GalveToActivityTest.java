/*
 * Drives the activity under Robolectric by tapping its grid of driver views and its card dialog,
 * then checks the tile images, clickable flags, cover visibility and media players that result.
 * Each test starts from a fresh activity built in start. Every media player the activity creates
 * is collected in players, so a sound can be looked up by its raw resource id. The helpers choose
 * and pullWith follow the order the activity needs: open the card slot, pick a card, then pull the
 * grip to reach state three. tap sends real touch events and idles the main looper, so posted work
 * runs before any assertion.
 */
package jp.com.galveto;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class GalveToActivityTest {

    /**
     * Filled in creation order by the create listener. Because player() scans the whole list, the
     * newest player for a sound wins.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<GalveToActivity> controller;
    private GalveToActivity activity;

    @Before
    public void start() {
        // Giving every source a 300 ms duration lets the shadow player prepare and start any
        // sound. The one-second idles in the tests outlast it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Registered before setup, so players created while the activity is being created are also
        // captured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // setup runs the lifecycle through resume and makes the window visible, so views have
        // laid-out sizes and positions.
        controller = Robolectric.buildActivity(GalveToActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void startShowsStateOneCentredAndIgnoresGripTaps() {
        assertState(1, true, false, false);
        assertCovers(View.INVISIBLE, View.INVISIBLE);
        int[] first = new int[2];
        int[] last = new int[2];
        activity.findViewById(R.id.driver_0_0).getLocationInWindow(first);
        View corner = activity.findViewById(R.id.driver_2_3);
        corner.getLocationInWindow(last);
        View screen = activity.getWindow().getDecorView();
        assertTrue(first[0] > 0);
        // This allows one pixel of tolerance. The left gap of the 3x4 grid must equal its right
        // gap, and the next line checks top against bottom. Together they show the grid is
        // centred.
        assertEquals(first[0], screen.getWidth() - last[0] - corner.getWidth(), 1);
        assertEquals(first[1], screen.getHeight() - last[1] - corner.getHeight(), 1);

        // In state one, the grip (driver_1_2) and the opener (driver_0_2) are not clickable, so
        // these taps leave the state and sounds unchanged.
        tap(activity.findViewById(R.id.driver_1_2));
        tap(activity.findViewById(R.id.driver_0_2));
        assertState(1, true, false, false);
        assertFalse(playing(R.raw.change));
    }

    @Test
    public void cardSlotOpensTheCardChoiceWithSelectSound() {
        tap(activity.findViewById(R.id.driver_1_1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.card_kamenride01));
        assertTrue(playing(R.raw.select));
    }

    @Test
    public void eachCardSetsTheCoversAndStateTwo() {
        int[][] cards = {{R.id.card_kamenride01, R.drawable.card_diend},
                {R.id.card_finalkamenride01, R.drawable.card_diend_fa}};
        for (int[] card : cards) {
            choose(card[0]);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(playing(R.raw.selected));
            assertEquals(card[1], imageOf(R.id.card_close));
            assertEquals(card[1], imageOf(R.id.card_open));
            assertState(2, true, true, false);
            assertCovers(View.VISIBLE, View.INVISIBLE);
        }
        // player() returns the newest player for this sound, and it must already be released after
        // the two choices.
        assertEquals(State.END, shadowOf(player(R.raw.card_in_kamenride)).getState());
    }

    @Test
    public void pullingTheGripEntersStateThreeWithTheCardsSound() {
        pullWith(R.id.card_kamenride01);
        assertTrue(playing(R.raw.change));
        assertTrue(playing(R.raw.card_in_kamenride));
        assertTrue(playing(R.raw.changing));
        assertTrue(player(R.raw.changing).isLooping());
        assertState(3, false, false, true);
        assertCovers(View.INVISIBLE, View.VISIBLE);
    }

    @Test
    public void openingTheGripStopsTheLoopAndSilencesTheTrigger() {
        MediaPlayer loop = pullWith(R.id.card_kamenride01);
        // Lets the pull sounds run out before the grip is opened.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(activity.findViewById(R.id.driver_0_2));
        assertEquals(State.END, shadowOf(loop).getState());
        assertTrue(playing(R.raw.change));
        assertState(2, true, true, false);
        assertCovers(View.VISIBLE, View.INVISIBLE);

        tap(activity.findViewById(R.id.driver_2_2));
        // Back in state two, the trigger driver_2_2 must not play the transformation sound.
        assertFalse(playing(R.raw.kamenride_diend));
    }

    @Test
    public void triggerAfterPullTransformsAndShowsTheCardOnce() {
        MediaPlayer loop = pullWith(R.id.card_finalkamenride01);
        assertTrue(playing(R.raw.card_in_finalattackride));
        tap(activity.findViewById(R.id.driver_2_2));
        assertEquals(State.END, shadowOf(loop).getState());
        assertTrue(playing(R.raw.kamenride_diend));
        Dialog effect = ShadowDialog.getLatestDialog();
        assertTrue(effect.isShowing());
        ImageView picture =
                (ImageView) ((ViewGroup) effect.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(R.drawable.img_finalkamenride_diend,
                shadowOf(picture.getDrawable()).getCreatedFromResId());

        // After one second the effect dialog has closed itself. A second trigger must neither show
        // it again nor restart the sound.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(effect.isShowing());
        tap(activity.findViewById(R.id.driver_2_2));
        assertFalse(effect.isShowing());
        assertFalse(playing(R.raw.kamenride_diend));
    }

    @Test
    public void leavingTheScreenInStateThreeReleasesTheLoopAndClosingItEveryPlayer() {
        MediaPlayer loop = pullWith(R.id.card_kamenride01);
        // Pausing and stopping must end the loop on its own. Destroying the activity must then end
        // every player ever created.
        controller.pause().stop();
        assertEquals(State.END, shadowOf(loop).getState());
        controller.destroy();
        for (MediaPlayer player : players) {
            assertEquals(State.END, shadowOf(player).getState());
        }
    }

    /** Taps the card slot, then the card, each after the sounds before have ended. */
    private void choose(int cardId) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(activity.findViewById(R.id.driver_1_1));
        tap(ShadowDialog.getLatestDialog().findViewById(cardId));
    }

    /** Chooses the card and pulls the grip; returns the player of the changing loop. */
    private MediaPlayer pullWith(int cardId) {
        choose(cardId);
        tap(activity.findViewById(R.id.driver_1_2));
        return player(R.raw.changing);
    }

    /** A finger's down and up, so that the view's clickable flag decides. */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // The point (1,1) lies inside the view. A down followed by an up becomes a click only when
        // the view is clickable.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // Runs the callbacks that the click and the sounds posted, so the assertions see their
        // effects.
        shadowOf(getMainLooper()).idle();
    }

    private MediaPlayer player(int rawId) {
        // Stays null when no player was created for the sound.
        MediaPlayer found = null;
        for (MediaPlayer player : players) {
            if (shadowOf(player).getSourceResId() == rawId) {
                found = player;
            }
        }
        return found;
    }

    private boolean playing(int rawId) {
        // Only STARTED counts, so a completed, stopped or released player reads as not playing.
        return shadowOf(player(rawId)).getState() == State.STARTED;
    }

    private int imageOf(int viewId) {
        ImageView view = activity.findViewById(viewId);
        // The shadow records the resource id the drawable was inflated from, which lets tests
        // compare it with R.drawable values.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private void assertState(int state, boolean slot, boolean pull, boolean open) {
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 4; y++) {
                // Each state has twelve tiles named by column and row. For example, state 2 at x
                // 1, y 3 expects galveto2_x1_y3 on driver_1_3.
                assertEquals(id("galveto" + state + "_x" + x + "_y" + y, "drawable"),
                        imageOf(id("driver_" + x + "_" + y, "id")));
            }
        }
        // slot, pull and open are the expected clickable flags of the card slot, the grip and the
        // opener.
        assertEquals(slot, activity.findViewById(R.id.driver_1_1).isClickable());
        assertEquals(pull, activity.findViewById(R.id.driver_1_2).isClickable());
        assertEquals(open, activity.findViewById(R.id.driver_0_2).isClickable());
    }

    private int id(String name, String type) {
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    private void assertCovers(int close, int open) {
        assertEquals(close, activity.findViewById(R.id.card_close).getVisibility());
        assertEquals(open, activity.findViewById(R.id.card_open).getVisibility());
    }
}
