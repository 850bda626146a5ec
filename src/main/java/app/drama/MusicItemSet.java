/*
 * Groups the category variants of one piece of music, keyed by category in insertion order.
 */
package app.drama;

import java.util.LinkedHashMap;

public class MusicItemSet {

    public final LinkedHashMap<MusicCategory, MusicItem> items;

    public MusicItemSet(MusicItem musicItem) {
        items = new LinkedHashMap<>();
        items.put(musicItem.category, musicItem);
    }

    public void addItem(MusicItem musicItem) {
        // Each new item is checked against the first stored item, and a mismatch throws. An item
        // whose category is already present replaces the earlier one.
        if (!items.isEmpty() && !items.values().iterator().next().isSameMusic(musicItem)) {
            throw new RuntimeException("MusicItem should be same music, while it isn't");
        }
        items.put(musicItem.category, musicItem);
    }

    /**
     * Returns the item for the first listed category that is present, or null if none is present
     * or no categories are given.
     */
    public MusicItem findItem(MusicCategory... categories) {
        MusicItem ret = null;
        for (MusicCategory c : categories) {
            ret = items.get(c);
            if (ret != null) break;
        }
        return ret;
    }
}
