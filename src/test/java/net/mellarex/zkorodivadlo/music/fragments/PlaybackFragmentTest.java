/*
 * Tests the playback panel of one drama's music screen against Robolectric's media player. It
 * covers play, pause, stop, fade out and replay, what happens when a track ends, tracks requested
 * from outside the list, and switching tracks while playing. It also covers the player that loops
 * silence while the screen is resumed. Time is advanced by idling the main looper, and the
 * progress bar is read as a percentage of the track. The buttons act on the selected track, so
 * tests tap a row before pressing them.
 */
package net.mellarex.zkorodivadlo.music.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import app.drama.MusicCategory;
import app.drama.MusicItem;
import net.mellarex.zkorodivadlo.music.R;
import net.mellarex.zkorodivadlo.music.activities.DramaMusicActivity;
import net.mellarex.zkorodivadlo.music.testing.TheatreTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlaybackFragmentTest {

    private ActivityController<DramaMusicActivity> controller;
    private DramaMusicActivity activity;
    private PlaybackFragment playback;

    @Before
    public void openLucerna() throws Exception {
        controller = TheatreTest.openDrama("Lucerna");
        activity = controller.get();
        playback = activity.playbackFragment;
    }

    @After
    public void leave() {
        // One test destroys the activity itself, so teardown runs only while the activity is still
        // alive.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    /**
     * Each click is followed by settle so the work it posts has run before the test looks.
     */
    private void click(int buttonId) throws InterruptedException {
        activity.findViewById(buttonId).performClick();
        TheatreTest.settle();
    }

    private int progress() {
        return ((ProgressBar) activity.findViewById(R.id.progress)).getProgress();
    }

    /** Lets the player's clock run, then waits for the progress updates to show the expected value. */
    private void assertProgressAfter(long millis, int expected) throws InterruptedException {
        // Idling the main looper moves the shadow player's position forward by this many
        // milliseconds. The real-time sleep and the polling in await then give the progress
        // updates time to show the new position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(300);
        await(() -> progress() == expected);
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 100 settle rounds, stopping early once the condition holds; the final assert
        // then turns a timeout into a failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            TheatreTest.settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private int playPauseIcon() {
        // The icon is identified by the resource it was created from rather than by comparing
        // drawables.
        return shadowOf(((ImageButton) activity.findViewById(R.id.btn_play_pause)).getDrawable()).getCreatedFromResId();
    }

    private DataSource asset(String path) throws Exception {
        try (AssetFileDescriptor afd = activity.getAssets().openFd(path)) {
            // Comparing this DataSource with the player's source shows which asset file was
            // loaded.
            return DataSource.toDataSource(afd);
        }
    }

    private ShadowMediaPlayer player() {
        return shadowOf(playback.player);
    }

    @Test
    public void playPausesAndResumesTheSelectedTrack() throws Exception {
        TheatreTest.tapRow(activity, 1);
        click(R.id.btn_play_pause);
        assertEquals(State.STARTED, player().getState());
        assertEquals(asset("Music/Lucerna/02. Waltz.wav"), player().getDataSource());
        assertEquals(1.0f, player().getLeftVolume(), 0f);
        assertEquals(R.drawable.ic_music_pause, playPauseIcon());
        // Waltz runs 02:00, so 30 of 120 seconds is 25 percent.
        assertProgressAfter(30000, 25);

        click(R.id.btn_play_pause);
        assertEquals(State.PAUSED, player().getState());
        assertEquals(R.drawable.ic_music_play, playPauseIcon());
        // While paused the position does not move, so the bar stays at 25.
        assertProgressAfter(30000, 25);

        click(R.id.btn_play_pause);
        assertEquals(State.STARTED, player().getState());
        // Resuming for another 30 seconds gives 60 of 120, which is 50 percent.
        assertProgressAfter(30000, 50);
    }

    @Test
    public void stopEndsPlaybackAndReplayStartsOverAtFullVolume() throws Exception {
        TheatreTest.tapRow(activity, 1);
        click(R.id.btn_play_pause);
        assertProgressAfter(30000, 25);
        click(R.id.btn_stop);
        assertEquals(State.STOPPED, player().getState());
        // Stop resets the bar to 0 as well as stopping the player.
        assertEquals(0, progress());
        assertEquals(R.drawable.ic_music_play, playPauseIcon());

        click(R.id.btn_play_pause);
        // Playing after stop starts from 0, so 30 seconds give 25 again rather than 50.
        assertProgressAfter(30000, 25);
        click(R.id.btn_fade_out);
        // Waiting for any drop in volume proves the fade has begun before replay is pressed.
        await(() -> player().getLeftVolume() < 1.0f);
        click(R.id.btn_replay);
        assertEquals(State.STARTED, player().getState());
        // Replay restarts within 100 ms of the start and returns the volume to 1.0, ending the
        // fade.
        assertEquals(0, playback.player.getCurrentPosition(), 100);
        assertEquals(1.0f, player().getLeftVolume(), 0f);
    }

    @Test
    public void fadeOutPausesWithThePlayerAndEndsLikeTheTrack() throws Exception {
        TheatreTest.tapRow(activity, 1);
        click(R.id.btn_play_pause);
        click(R.id.btn_fade_out);
        await(() -> player().getLeftVolume() < 0.6f);

        click(R.id.btn_play_pause);
        assertEquals(State.PAUSED, player().getState());
        // The volume is sampled while paused and checked again after 400 ms of real time, to show
        // the fade holds while the player is paused.
        float paused = player().getLeftVolume();
        Thread.sleep(400);
        TheatreTest.settle();
        assertEquals(paused, player().getLeftVolume(), 0f);

        click(R.id.btn_play_pause);
        await(() -> player().getLeftVolume() < paused);
        // The fade ends like the track ending: the player stops and the next row, Rehearsal march,
        // becomes selected.
        await(() -> player().getState() == State.STOPPED);
        assertTrue(TheatreTest.row(activity, 2).isSelected());
        assertEquals("Rehearsal march", playback.currentTrack.name);
    }

    @Test
    public void trackEndShowsFullBarAndSelectsTheNextTrack() throws Exception {
        TheatreTest.tapRow(activity, 1);
        click(R.id.btn_play_pause);
        // 121 seconds passes the end of the 120-second Waltz.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertTrue(TheatreTest.row(activity, 2).isSelected());
        assertEquals("Rehearsal march", playback.currentTrack.name);

        TheatreTest.tapRow(activity, 4);
        click(R.id.btn_play_pause);
        // Finale is the last row and lasts 10 seconds. After 11 seconds the bar shows 100 and,
        // with no next track, the selection stays on Finale.
        assertProgressAfter(11000, 100);
        assertTrue(TheatreTest.row(activity, 4).isSelected());
    }

    @Test
    public void aRequestedTrackPlaysFromItsStartAndItsEndLeavesTheSelection() throws Exception {
        TheatreTest.tapRow(activity, 1);
        MusicItem storm = activity.listFragment.adapter.items.get(3).findItem(MusicCategory.DRAMA);
        // The request bypasses the selection: Storm plays from 0 while Waltz stays selected.
        activity.onTrackPlayRequested(storm);
        assertEquals(State.STARTED, player().getState());
        assertEquals(asset("Music/Lucerna/09 Storm.wav"), player().getDataSource());
        assertEquals(0, playback.player.getCurrentPosition());

        // Storm lasts 02:00, so 121 seconds take it to its end, and the selection still points at
        // Waltz afterwards.
        assertProgressAfter(121000, 100);
        assertTrue(TheatreTest.row(activity, 1).isSelected());
    }

    @Test
    public void switchingTrackWhilePlayingKeepsTheFraction() throws Exception {
        TheatreTest.tapRow(activity, 1);
        click(R.id.btn_play_pause);
        // 60 seconds into the 120-second Waltz is halfway through it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

        TheatreTest.tapRow(activity, 0);
        assertEquals(asset("Music/Lucerna/01 Overture.wav"), player().getDataSource());
        assertEquals(State.STARTED, player().getState());
        // The new track starts at the same fraction: half of Overture's 185,000 ms is about 92,500
        // ms, checked within 0.005 of the fraction.
        assertEquals(0.5, playback.player.getCurrentPosition() / 185000.0, 0.005);

        TheatreTest.chooseCategory(activity, R.id.menu_training);
        assertEquals(asset("Music/Lucerna/01 Overture [Zkouška].wav"), player().getDataSource());
        // Switching to the training version also keeps the fraction, about 1,862,500 of 3,725,000
        // ms.
        assertEquals(0.5, playback.player.getCurrentPosition() / 3725000.0, 0.005);
    }

    @Test
    public void silencePlayerKeepsPlayingSilenceWhileResumed() throws Exception {
        MediaPlayer silence = playback.silencePlayer;
        // The test waits for the silence player to reach STARTED rather than expecting it at once.
        await(() -> shadowOf(silence).getState() == State.STARTED);
        try (AssetFileDescriptor afd = activity.getResources().openRawResourceFd(R.raw.silence)) {
            assertEquals(DataSource.toDataSource(afd), shadowOf(silence).getDataSource());
        }

        controller.pause();
        // Pausing the screen stops the silence loop.
        assertFalse(silence.isPlaying());
        MediaPlayer player = playback.player;
        controller.stop().destroy();
        // Destroying the screen releases both players, leaving each in the END state.
        assertEquals(State.END, shadowOf(silence).getState());
        assertEquals(State.END, shadowOf(player).getState());
    }
}
