/*
 * Helpers shared by the app's Robolectric tests. installMedia walks every .wav asset under Music
 * and registers its duration with the media shadows, which decode nothing. openDrama calls it,
 * launches the drama screen through the intent a launcher row tap starts, and then calls settle so
 * background timers can post and the main looper can run. row, tapRow, chooseCategory and text
 * then drive and read the opened screen.
 */
package net.mellarex.zkorodivadlo.music.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.mellarex.zkorodivadlo.music.R;
import net.mellarex.zkorodivadlo.music.activities.DramaListActivity;
import net.mellarex.zkorodivadlo.music.activities.DramaMusicActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Tells Robolectric's media shadows, which decode nothing, each shipped clip's duration, and opens
 * the app's screens as a user does, from the launcher.
 */
public final class TheatreTest {

    /**
     * Duration in milliseconds for any .wav asset whose file name is not a key of DURATIONS.
     */
    public static final int DEFAULT_DURATION = 120000;
    /**
     * Keyed by file name alone, so a name shared by several dramas gets the same duration in each;
     * values are milliseconds, so 9960 is just under ten seconds.
     */
    public static final Map<String, Integer> DURATIONS = Map.of(
            "01 Overture.wav", 185000,
            "01 Overture [Zkouška].wav", 3725000,
            "10 Finale.wav", 9960);

    private TheatreTest() {
    }

    public static void installMedia() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Makes a descriptor-based source's key depend only on its start offset, so a descriptor
        // the app opens later for the same asset gives a key equal to the one registered here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
        Map<DataSource, Integer> durations = new HashMap<>();
        // Expects each entry of Music to be a drama folder whose direct children are the clip
        // files.
        for (String drama : context.getAssets().list("Music")) {
            for (String name : context.getAssets().list("Music/" + drama)) {
                if (!name.endsWith(".wav")) continue;
                int duration = DURATIONS.getOrDefault(name, DEFAULT_DURATION);
                try (AssetFileDescriptor afd = context.getAssets().openFd("Music/" + drama + "/" + name)) {
                    DataSource byOffset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
                    ShadowMediaMetadataRetriever.addMetadata(byOffset, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
                    // Both the offset-and-length source and the whole-descriptor source are
                    // registered, so the player finds the duration whichever form of setDataSource
                    // is used.
                    durations.put(byOffset, duration);
                    durations.put(DataSource.toDataSource(afd), duration);
                }
            }
        }
        // Unregistered sources get 500 ms, and the second argument sets a preparation delay of
        // zero.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durations.getOrDefault(source, 500), 0));
    }

    /** Starts the launcher and taps the drama's row; returns the intent that the tap started. */
    public static Intent tapDrama(String name) {
        DramaListActivity list = Robolectric.buildActivity(DramaListActivity.class).setup().get();
        RecyclerView dramas = list.findViewById(R.id.drama_list);
        // Only rows currently laid out are children, and every row whose title equals name is
        // clicked; with no match, getNextStartedActivity returns null.
        for (int i = 0; i < dramas.getChildCount(); i++) {
            View row = dramas.getChildAt(i);
            if (((android.widget.TextView) row.findViewById(R.id.drama_item_content)).getText().toString().equals(name)) {
                row.performClick();
            }
        }
        return shadowOf(list).getNextStartedActivity();
    }

    public static ActivityController<DramaMusicActivity> openDrama(String name) throws Exception {
        // Must run before the activity is built, so durations are known when the screen first
        // reads its clips.
        installMedia();
        ActivityController<DramaMusicActivity> controller = Robolectric.buildActivity(DramaMusicActivity.class, tapDrama(name)).setup();
        settle();
        return controller;
    }

    /** Lets the timer threads post their work, then runs the main looper for a frame. */
    public static void settle() throws InterruptedException {
        // Real time for the background threads; idleFor then advances the paused main looper by 20
        // ms and runs what is due.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    public static View row(DramaMusicActivity activity, int position) {
        RecyclerView list = (RecyclerView) activity.listFragment.getView();
        // Throws a NullPointerException when the position has no laid-out view holder.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static void tapRow(DramaMusicActivity activity, int position) throws InterruptedException {
        row(activity, position).performClick();
        settle();
    }

    /**
     * Runs the toolbar menu item as if the user chose it, with flag 0 asking for no extra
     * behaviour, then settles.
     */
    public static void chooseCategory(DramaMusicActivity activity, int menuItemId) throws InterruptedException {
        ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(menuItemId, 0);
        settle();
    }

    public static String text(View view, int id) {
        return ((android.widget.TextView) view.findViewById(id)).getText().toString();
    }
}
