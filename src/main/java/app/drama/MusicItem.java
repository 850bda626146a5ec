/*
 * Holds one track: its file, category, position index and name, plus a duration string that stays
 * null until something assigns it. isSameMusic decides whether two items denote the same piece of
 * music across categories.
 */
package app.drama;

import java.io.File;
import java.util.Locale;

public class MusicItem {
    public final MusicCategory category;
    public final File file;
    public final String name;
    public final int index;
    public String duration;

    public String getDuration() {
        return duration;
    }

    /**
     * Items match when their indexes are equal and their names are equal ignoring case under the
     * default locale, or both names are null. Category and file are not compared.
     */
    public boolean isSameMusic(MusicItem another) {
        return another != null &&
                this.index == another.index &&
                (this.name == null ? another.name == null : another.name != null &&
                        this.name.toUpperCase(Locale.getDefault()).equals(
                                another.name.toUpperCase(Locale.getDefault())));
    }

    /**
     * The duration is left unset here and may be assigned later.
     */
    public MusicItem(File file, int index, String name, MusicCategory category) {
        this.file = file;
        this.index = index;
        this.name = name;
        this.category = category;
    }
}
