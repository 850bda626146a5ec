/*
 * Tests the music list of one drama opened with the test media. It covers how rows are numbered,
 * merged and formatted, and how the category menu tints its icons and switches the selected track.
 * It also covers how tapping rows selects them and how file names and media metadata become
 * MusicItem fields. Each test starts from a freshly opened music screen and tears it down
 * afterwards, so selection and category never carry over between tests.
 */
package net.mellarex.zkorodivadlo.music.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.media.MediaMetadataRetriever;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.drama.MusicCategory;
import app.drama.MusicItem;
import net.mellarex.zkorodivadlo.music.R;
import net.mellarex.zkorodivadlo.music.activities.DramaMusicActivity;
import net.mellarex.zkorodivadlo.music.testing.TheatreTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicListFragmentTest {

    private ActivityController<DramaMusicActivity> controller;
    private DramaMusicActivity activity;

    @Before
    public void openLucerna() throws Exception {
        controller = TheatreTest.openDrama("Lucerna");
        activity = controller.get();
    }

    @After
    public void leave() {
        controller.pause().stop().destroy();
    }

    /**
     * Reads the icon's tint through private fields of the bitmap drawable state, so the icon must
     * be a BitmapDrawable with a tint list set. The default colour of that list is what gets
     * compared.
     */
    private int tint(int menuItemId) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        Object state = ReflectionHelpers.getField(menu.findItem(menuItemId).getIcon(), "mBitmapState");
        return ((ColorStateList) ReflectionHelpers.getField(state, "mTint")).getDefaultColor();
    }

    @Test
    public void rowsFollowTheNumbersAndMergeBothVersions() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < activity.listFragment.adapter.getItemCount(); i++) {
            View row = TheatreTest.row(activity, i);
            // Each row is flattened to number|name|duration so all rows can be compared in one
            // assertion.
            rows.add(TheatreTest.text(row, R.id.music_item_number) + "|" + TheatreTest.text(row, R.id.music_item_content)
                    + "|" + TheatreTest.text(row, R.id.music_item_duration));
        }
        // Rows follow numeric order, with 9 before 10 rather than string order. Overture exists in
        // both categories, so its name is followed by a non-breaking space and a space and its
        // text holds one ImageSpan. Its 185 seconds show as 03:05, while Finale shows its length
        // as 10.0s.
        assertEquals(List.of("1.|Overture\u00a0 |03:05", "2.|Waltz|02:00", "3.|Rehearsal march|02:00", "9.|Storm|02:00", "10.|Finale|10.0s"), rows);
        Spanned shared = (Spanned) ((android.widget.TextView) TheatreTest.row(activity, 0).findViewById(R.id.music_item_content)).getText();
        assertEquals(1, shared.getSpans(0, shared.length(), ImageSpan.class).length);
        // A track in only one category gets plain text with no span.
        assertFalse(((android.widget.TextView) TheatreTest.row(activity, 1).findViewById(R.id.music_item_content)).getText() instanceof Spanned);
    }

    @Test
    public void categoryMenuTintsTheActiveItemAndSwitchesTheSelectedTrack() throws Exception {
        // The active tint is the theme's primary text colour.
        TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int active = a.getColor(0, 0);
        a.recycle();
        int inactive = ContextCompat.getColor(activity, R.color.primaryDarkColor);
        assertEquals(active, tint(R.id.menu_drama));
        assertEquals(inactive, tint(R.id.menu_training));

        // Overture is selected first so the category switch has a track with a training version to
        // change to.
        TheatreTest.tapRow(activity, 0);
        TheatreTest.chooseCategory(activity, R.id.menu_training);

        assertEquals(inactive, tint(R.id.menu_drama));
        assertEquals(active, tint(R.id.menu_training));
        // The training Overture runs 3,725,000 ms, which is 1 hour 2 minutes 5 seconds and is
        // shown with a leading space. Both the row and the playback panel switch to it.
        assertEquals(" 1:02:05", TheatreTest.text(TheatreTest.row(activity, 0), R.id.music_item_duration));
        assertEquals(" 1:02:05", TheatreTest.text(activity.findViewById(R.id.fragment_playback), R.id.lbl_playing_duration));
    }

    @Test
    public void categoryMenuWithoutATrackListOnlyChangesTheCategory() throws Exception {
        // Built without the drama intent, so there is no track list, yet the menu must still set
        // the category.
        ActivityController<DramaMusicActivity> bare = Robolectric.buildActivity(DramaMusicActivity.class).setup();
        TheatreTest.chooseCategory(bare.get(), R.id.menu_training);
        assertEquals(MusicCategory.TRAINING, bare.get().category);
        bare.pause().stop().destroy();
    }

    @Test
    public void categoryChangeLeavesADramaOnlySelectionAlone() throws Exception {
        // Storm, in row 3, exists only as a drama track.
        TheatreTest.tapRow(activity, 3);
        // Play and then pause, so the test can see whether the category switch starts playback
        // again.
        activity.findViewById(R.id.btn_play_pause).performClick();
        activity.findViewById(R.id.btn_play_pause).performClick();
        ShadowMediaPlayer player = shadowOf(activity.playbackFragment.player);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());

        TheatreTest.chooseCategory(activity, R.id.menu_training);

        // Storm has no training version, so the switch keeps the same track and leaves the player
        // paused.
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertEquals("Storm", activity.playbackFragment.currentTrack.name);
    }

    @Test
    public void tappingARowSelectsItAndShowsItInThePlaybackPanel() throws Exception {
        TheatreTest.tapRow(activity, 0);
        TheatreTest.tapRow(activity, 3);

        // Selection is single: tapping row 3 clears row 0.
        assertFalse(TheatreTest.row(activity, 0).isSelected());
        assertTrue(TheatreTest.row(activity, 3).isSelected());
        View panel = activity.findViewById(R.id.fragment_playback);
        assertEquals("Storm", TheatreTest.text(panel, R.id.lbl_playing_name));
        assertEquals("02:00", TheatreTest.text(panel, R.id.lbl_playing_duration));
    }

    @Test
    public void trackNamesGiveNumberNameAndCategory() {
        MusicListFragment fragment = activity.listFragment;
        // The number, an optional dot, a space, the name and the tag [Zkouška] give index 7, name
        // Overture and the TRAINING category; the tag is dropped from the name.
        MusicItem training = fragment.parseTrack(new File("07. Overture [Zkouška].mp3"));
        assertEquals(7, training.index);
        assertEquals("Overture", training.name);
        assertEquals(MusicCategory.TRAINING, training.category);
        // The tag still matches in upper case and with text after it inside the brackets.
        assertEquals(MusicCategory.TRAINING, fragment.parseTrack(new File("7 Overture [ZKOUŠKA 2].mp3")).category);
        // Any other bracket tag is also dropped from the name but leaves the category at DRAMA, as
        // does having no tag at all.
        MusicItem otherTag = fragment.parseTrack(new File("12 Storm [live].ogg"));
        assertEquals("Storm", otherTag.name);
        assertEquals(MusicCategory.DRAMA, otherTag.category);
        assertEquals(MusicCategory.DRAMA, fragment.parseTrack(new File("12 Storm.ogg")).category);
        // A name with no leading number, or a number not followed by a space, yields null.
        assertNull(fragment.parseTrack(new File("Storm.ogg")));
        assertNull(fragment.parseTrack(new File("12Storm.ogg")));
    }

    @Test
    public void durationRoundsTenthsAndMissingMetadataKeepsTheDuration() throws Exception {
        MusicItem storm = new MusicItem(new File("Music/Lucerna/09 Storm.wav"), 9, "Storm", MusicCategory.DRAMA);
        // Metadata is keyed by data source, so it is registered for the asset's descriptor, start
        // offset and declared length; these must equal the source loadDuration opens for the
        // lookup to hit.
        try (AssetFileDescriptor afd = activity.getAssets().openFd(storm.file.getPath())) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength()),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "4440");
        }
        activity.listFragment.loadDuration(storm, new MediaMetadataRetriever());
        // 4440 ms is 4.44 s, shown to one tenth as 4.4s.
        assertEquals("4.4s", storm.duration);

        MusicItem notes = new MusicItem(new File("Music/Lucerna/cover notes.txt"), 1, "notes", MusicCategory.DRAMA);
        // The preset value shows whether loadDuration overwrites the duration when no duration
        // metadata is found for the file.
        notes.duration = "kept";
        activity.listFragment.loadDuration(notes, new MediaMetadataRetriever());
        assertEquals("kept", notes.duration);
    }
}
