/*
 * Pairs a file with a display name so a list entry can keep both together.
 */
package app.drama;

import java.io.File;

public class FileEntry {
    public final File file;
    public final String name;

    public FileEntry(File file, String name) {
        this.file = file;
        this.name = name;
    }
}
