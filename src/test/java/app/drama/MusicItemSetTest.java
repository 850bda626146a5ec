/*
 * Checks how a MusicItemSet groups the versions of one piece across categories. Items with the
 * same number and a name equal apart from case join the set, one per category, and a later item of
 * a category replaces the earlier one. findItem returns the first match among the categories it is
 * given, in the order given.
 */
package app.drama;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.io.File;

public class MusicItemSetTest {

    private static MusicItem item(int index, String name, MusicCategory category) {
        return new MusicItem(new File(index + " " + name), index, name, category);
    }

    @Test
    public void holdsOneItemPerCategoryOfTheSameMusic() {
        MusicItem drama = item(1, "Overture", MusicCategory.DRAMA);
        MusicItemSet set = new MusicItemSet(drama);
        MusicItem training = item(1, "OVERTURE", MusicCategory.TRAINING);
        set.addItem(training);

        assertSame(drama, set.findItem(MusicCategory.DRAMA, MusicCategory.TRAINING));
        assertSame(training, set.findItem(MusicCategory.TRAINING, MusicCategory.DRAMA));
        // With no category to match, the result is null.
        assertNull(set.findItem());

        MusicItem replacement = item(1, "overture", MusicCategory.TRAINING);
        set.addItem(replacement);
        assertSame(replacement, set.findItem(MusicCategory.TRAINING));

        // A different number (2) or a different name (Finale) is refused with a RuntimeException,
        // even in a category the set already holds.
        assertThrows(RuntimeException.class, () -> set.addItem(item(2, "Overture", MusicCategory.TRAINING)));
        assertThrows(RuntimeException.class, () -> set.addItem(item(1, "Finale", MusicCategory.TRAINING)));
    }
}
