/*
 * Builds the track list from an assets directory whose path comes from the host activity's intent
 * extra. Each matching file name is parsed into a MusicItem and given a duration from
 * MediaMetadataRetriever. The items are sorted by index, and neighbouring items that belong
 * together are grouped into MusicItemSets, which feed a MusicListAdapter. Selections from the
 * adapter go through AdapterListener, which scrolls the list and tells the host through
 * MusicListFragmentInteractionListener. The host must implement that interface (onAttach enforces
 * it). updateFilter and playNext later change the adapter's category order and selection.
 */
package net.mellarex.zkorodivadlo.music.fragments;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.drama.MusicCategory;
import app.drama.MusicItem;
import app.drama.MusicItemSet;
import app.list.MusicListAdapter;
import net.mellarex.zkorodivadlo.music.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MusicListFragment extends Fragment {
    /**
     * Matches an index, an optional dot, whitespace, a title, an optional bracketed tag and an
     * extension. For example, "07. Finale [tag].mp3" gives index "07", name "Finale" and tag
     * "tag". The lazy title leaves any spaces before the bracket to \s*. A name with no extension,
     * or with no whitespace after the number such as "3.Intro.mp3", does not match.
     */
    public static final Pattern FILE_NAME_PATTERN =
            Pattern.compile("^(\\d+)[.]?\\s+(.*?)(?:\\s*\\[([^]]+)])?\\.[^.]+$");

    /**
     * The host activity, set in onAttach and cleared in onDetach. onCreateView reads its category,
     * and AdapterListener forwards selections to it.
     */
    public MusicListFragmentInteractionListener listener;
    /**
     * Built only when onCreateView finds the DRAMA_PATH extra and lists that directory without an
     * IOException; otherwise it stays null.
     */
    public MusicListAdapter adapter;

    /**
     * Receives selection changes from the adapter, keeps the chosen row in view and then reports
     * the item to the host. updateFilter and playNext also reach it through adapter.listener.
     */
    public class AdapterListener implements MusicListAdapter.OnMusicSelectedListener {
        public final RecyclerView recyclerView;

        public AdapterListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public void onItemSelected(int position, MusicItem newItem) {
            recyclerView.scrollToPosition(position);
            listener.onTrackSelected(newItem);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_list, container, false);

        // Set the adapter
        View listView = view.findViewById(R.id.music_list);
        // If music_list is not a RecyclerView, the view is returned without an adapter, and
        // adapter stays null.
        if (listView instanceof RecyclerView) {
            Context context = listView.getContext();
            RecyclerView musicRecyclerView = (RecyclerView) listView;
            musicRecyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));

            // One retriever serves every track, and the finally block releases it even when
            // listing the assets fails.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                if (getActivity() != null && getActivity().getIntent() != null) {
                    String directoryPath = getActivity().getIntent().getStringExtra("example.theatre.music.DRAMA_PATH");
                    if (directoryPath != null) {
                        File dirFile = new File(directoryPath);

                        // The extra names a directory inside the app's assets, not on disk; File
                        // is used only to join that path with each entry name.
                        String[] fileNames = context.getAssets().list(dirFile.getPath());
                        ArrayList<MusicItem> items = new ArrayList<>(fileNames != null ? fileNames.length : 0);

                        if (fileNames != null) {
                            for (String fileName : fileNames) {
                                File trackFile = new File(dirFile, fileName);
                                // Names that don't fit FILE_NAME_PATTERN give null and are left
                                // out of the list.
                                MusicItem item = parseTrack(trackFile);
                                if (item != null) {
                                    loadDuration(item, retriever);
                                    items.add(item);
                                }
                            }
                        }

                        // Both branches sort ascending by the parsed index. Both sorts are stable,
                        // so items with equal indices keep the order the asset listing gave them.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            items.sort((a, b) -> Integer.compare(a.index, b.index));
                        } else {
                            Collections.sort(items, (a, b) -> Integer.compare(a.index, b.index));
                        }

                        ArrayList<MusicItemSet> itemSets = new ArrayList<>(items.size());
                        MusicItem lastItem = null;
                        for (MusicItem item : items) {
                            // Only neighbours after sorting can share a set. An item joins the
                            // previous item's set when that previous item's isSameMusic accepts
                            // it; otherwise it opens a new set.
                            if ((lastItem != null) && lastItem.isSameMusic(item)) {
                                itemSets.get(itemSets.size() - 1).addItem(item);
                            } else {
                                itemSets.add(new MusicItemSet(item));
                            }
                            lastItem = item;
                        }

                        // listener is already set here, because onAttach runs before onCreateView.
                        // The host's current category is put first in the adapter's category
                        // order.
                        adapter = new MusicListAdapter(itemSets, orderedCategories(listener.getCategory()),
                                new AdapterListener(musicRecyclerView));
                        musicRecyclerView.setAdapter(adapter);

                        // Keep the views of all sets cached. The cache is sized to the number of
                        // sets so that scrolling never recycles a set's view.
                        musicRecyclerView.setItemViewCacheSize(itemSets.size());
                    }
                }
            } catch (IOException ex) {
                // After a listing failure no adapter is built, so a later updateFilter does
                // nothing.
                ex.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that doesn't implement the interface fails at attach time with a
        // RuntimeException.
        if (context instanceof MusicListFragmentInteractionListener) {
            listener = (MusicListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement MusicListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Sets the item's duration to its formatted length. If there is no duration metadata, the
     * existing duration is kept. For example, 3725000 ms gives " 1:02:05", 185000 ms gives "03:05",
     * and 9960 ms gives "10.0s".
     */
    public final void loadDuration(MusicItem item, MediaMetadataRetriever retriever) {
        // Each call points the shared retriever at this asset's region of its file, using the
        // descriptor's offset and declared length.
        try {
            AssetFileDescriptor afd = requireContext().getAssets().openFd(item.file.getPath());
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());

            String rawDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (rawDuration != null) {
                long duration = Long.parseLong(rawDuration);
                long seconds = duration / 1000L;
                long hours = seconds / (60L * 60L);
                long minutes = (seconds % (60L * 60L)) / 60L;
                seconds = seconds % 60L;
                long milliseconds = duration % 1000L;

                String durationText;
                if (hours != 0) {
                    durationText = String.format(Locale.getDefault(), "%2d:%02d:%02d", hours, minutes, seconds);
                } else if (minutes != 0) {
                    durationText = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
                } else {
                    // Under a minute the value is rounded to the nearest tenth: 4949 ms gives 949
                    // + 50 = 999, so 4 s and digit 9, "4.9s". Adding 50 first lets the carry reach
                    // the seconds.
                    milliseconds += 50;
                    seconds += milliseconds / 1000L;
                    milliseconds = milliseconds / 100L;
                    milliseconds = milliseconds % 10L;
                    durationText = String.format(Locale.getDefault(), "%d.%ds", seconds, milliseconds);
                }
                item.duration = durationText;
            }

            afd.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Turns a file name into a MusicItem, or returns null when FILE_NAME_PATTERN doesn't match.
     * The leading number becomes the index, so "07" gives 7. A bracketed tag whose upper-cased
     * form, using MusicCategory.LOCALE, starts with "ZKOUŠ" marks the track TRAINING; any other
     * tag, or no tag, gives DRAMA.
     */
    public final MusicItem parseTrack(File trackFile) {
        MusicItem result = null;

        String fileName = trackFile.getName();
        Matcher matcher = FILE_NAME_PATTERN.matcher(fileName);
        if (matcher.matches()) {
            String indexString = matcher.group(1);
            String name = matcher.group(2);
            String categoryString = matcher.group(3);

            MusicCategory category;
            if (categoryString != null && categoryString.toUpperCase(MusicCategory.LOCALE).startsWith("ZKOUŠ")) {
                category = MusicCategory.TRAINING;
            } else {
                category = MusicCategory.DRAMA;
            }

            if (indexString != null) {
                result = new MusicItem(trackFile, Integer.parseInt(indexString), name, category);
            }
        }

        return result;
    }

    // General helper methods

    public final MusicCategory[] orderedCategories(MusicCategory initialCategory) {
        // LinkedHashSet keeps insertion order and drops repeats, so the given category comes first
        // and the others follow once each, in values() order. If values() were [DRAMA, TRAINING],
        // passing TRAINING gives [TRAINING, DRAMA]. A null argument would remain as a leading null
        // entry.
        LinkedHashSet<MusicCategory> set = new LinkedHashSet<>(MusicCategory.values().length);
        set.add(initialCategory);
        set.addAll(Arrays.asList(MusicCategory.values()));
        return set.toArray(new MusicCategory[0]);
    }

    /**
     * Applies a new preferred category. Nothing happens when the resulting order equals
     * adapter.types. Otherwise the selected item is read before and after the swap, and the
     * selection callback, which scrolls the list and informs the host, runs only when it is a
     * different object.
     */
    public void updateFilter(MusicCategory defaultCategory) {
        if (adapter == null) {
            // No track list was loaded, so there is nothing to filter
            return;
        }
        MusicCategory[] newTypes = orderedCategories(defaultCategory);
        MusicCategory[] existingTypes = adapter.types;

        if ((existingTypes == null) || !Arrays.equals(existingTypes, newTypes)) {
            MusicItem previouslySelectedItem = adapter.getSelectedItem();

            adapter.types = newTypes;

            MusicItem selectedItem = adapter.getSelectedItem();
            adapter.notifyDataSetChanged();

            if (previouslySelectedItem != selectedItem) {
                adapter.listener.onItemSelected(adapter.selectedPosition, selectedItem);
            }
        }
    }

    /**
     * Called with the track that just ended. The selection advances only if that track is still
     * selected and a row follows it. With 5 rows and row 3 selected, row 4 becomes selected and
     * rows 3 to 4 are refreshed. At row 4 nothing changes, and -1 means nothing is selected.
     */
    public void playNext(MusicItem playedTrack) {
        if (adapter.getSelectedItem() == playedTrack) {
            // Move the selection to the following item, if there is one
            int nextPosition = adapter.selectedPosition;
            if (nextPosition != -1) {
                nextPosition++;
                if (nextPosition < adapter.items.size()) {
                    adapter.selectedPosition++;
                    int previousPosition = adapter.selectedPosition - 1;
                    // Refreshes both the old row and the new row, which starts one above the
                    // new selection.
                    adapter.notifyItemRangeChanged(previousPosition, 2);
                    MusicItem nextItem = adapter.getSelectedItem();
                    adapter.listener.onItemSelected(adapter.selectedPosition, nextItem);
                }
            }
        }
    }

    /**
     * The contract the host activity must meet. getCategory supplies the preferred category for
     * the first category order.
     */
    public interface MusicListFragmentInteractionListener {
        void onTrackSelected(MusicItem item);

        void onTrackPlayRequested(MusicItem item);

        MusicCategory getCategory();
    }
}
