/*
 * Hosts a track list fragment and a playback fragment and relays between them. Selecting or
 * requesting a track in the list goes to playback, and a finished track makes the list play the
 * next one. The toolbar's drama and training items switch the shared category, which recolors
 * their icons and refilters the list. The silence controller is enabled while the screen is
 * resumed and restored on pause.
 */
package net.mellarex.zkorodivadlo.music.activities;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.util.CompatHelper;
import app.silence.SilenceController;
import app.drama.MusicCategory;
import app.drama.MusicItem;

import java.util.Objects;

import net.mellarex.zkorodivadlo.music.R;
import net.mellarex.zkorodivadlo.music.fragments.MusicListFragment;
import net.mellarex.zkorodivadlo.music.fragments.PlaybackFragment;

public class DramaMusicActivity extends AppCompatActivity
        implements MusicListFragment.MusicListFragmentInteractionListener,
        PlaybackFragment.PlaybackCallback {

    public MusicListFragment listFragment;
    public PlaybackFragment playbackFragment;
    /**
     * Holds the current category, which is DRAMA by default. The list reads it through
     * getCategory, and it changes only in onOptionsItemSelected.
     */
    public MusicCategory category = MusicCategory.DRAMA;

    public SilenceController controller;
    /**
     * This flag is true only between a successful enable and the next restore, so restore always
     * pairs with an earlier successful enable.
     */
    public boolean silenceEnabled;

    /**
     * Tints the icon of the given menu item: primary text color when active,
     * dark primary color otherwise.
     */
    public final void setMenuItemTint(Menu menu, int menuItemId, boolean active) {
        MenuItem menuItem = menu.findItem(menuItemId);

        int color;
        if (active) {
            // The theme's textColorPrimary is resolved with black as the fallback. The TypedArray
            // must be recycled once it has been read.
            TypedArray a = this.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
            color = a.getColor(0, ContextCompat.getColor(this, android.R.color.black));
            a.recycle();
        } else {
            color = ContextCompat.getColor(this, R.color.primaryDarkColor);
        }

        Drawable drawable = CompatHelper.wrapDrawable(menuItem.getIcon());
        drawable.setTint(color);
        // The tinted drawable has to be set back on the item for the menu to show it.
        menuItem.setIcon(drawable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drama_music);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The title comes from the drama name extra sent by DramaListActivity, inserted into the
        // drama_format string.
        if (getIntent() != null) {
            ActionBar actionBar = Objects.requireNonNull(getSupportActionBar(), "getSupportActionBar() should be set");
            actionBar.setTitle(String.format(getResources().getString(R.string.drama_format),
                    getIntent().getStringExtra("example.theatre.music.DRAMA_NAME")));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // Both fragments are looked up by their layout ids, so the layout must declare them with
        // these ids and types.
        listFragment = (MusicListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_list);
        playbackFragment = (PlaybackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_playback);

        controller = CompatHelper.getSilenceController(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_drama_music, menu);
        return true;
    }

    @Override
    public void onTrackSelected(MusicItem musicItem) {
        playbackFragment.switchTrack(musicItem);
    }

    @Override
    public void onTrackFinished(MusicItem musicItem) {
        listFragment.playNext(musicItem);
    }

    @Override
    public void onTrackPlayRequested(MusicItem musicItem) {
        playbackFragment.playTrack(musicItem);
    }

    @Override
    public MusicCategory getCategory() {
        return category;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // MusicCategory has only these two values, so exactly one of the two icons is tinted as
        // active.
        setMenuItemTint(menu, R.id.menu_training, category == MusicCategory.TRAINING);
        setMenuItemTint(menu, R.id.menu_drama, category == MusicCategory.DRAMA);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MusicCategory selectedCategory;
        switch (item.getItemId()) {
            case R.id.menu_drama:
                selectedCategory = MusicCategory.DRAMA;
                break;
            case R.id.menu_training:
                selectedCategory = MusicCategory.TRAINING;
                break;
            // Other items, such as the up button, go to the default handling.
            default:
                return super.onOptionsItemSelected(item);
        }
        // Reselecting the current category changes nothing but still consumes the click. On a real
        // change, invalidateOptionsMenu triggers onPrepareOptionsMenu to recolor the icons, and
        // then the list is refiltered.
        if (category != selectedCategory) {
            category = selectedCategory;
            invalidateOptionsMenu();

            if (listFragment != null) {
                listFragment.updateFilter(category);
            }
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // enable runs only while silence is off, and the flag is set only when enable reports
        // success, so a failed attempt is retried on the next resume.
        if (!silenceEnabled) {
            if (controller.enable()) {
                silenceEnabled = true;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The restore is skipped when enable never succeeded, and clearing the flag lets the next
        // resume enable again.
        if (silenceEnabled) {
            controller.restore();
            silenceEnabled = false;
        }
    }

}
