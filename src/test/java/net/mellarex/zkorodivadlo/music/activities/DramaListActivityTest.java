/*
 * Starts the app the way the launcher does and checks the drama list, then follows a tap on one
 * drama into the music screen. The first test reads the launch activity from the package manager,
 * so it uses whichever activity the manifest marks as launcher. The second test checks the extras
 * the tap puts on the intent. It also checks that the music screen built from that intent shows
 * the drama in its title and offers up navigation to the list.
 */
package net.mellarex.zkorodivadlo.music.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.recyclerview.widget.RecyclerView;

import net.mellarex.zkorodivadlo.music.R;
import net.mellarex.zkorodivadlo.music.testing.TheatreTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DramaListActivityTest {

    @Test
    public void launcherListsEveryDramaInCollatorOrder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        RecyclerView list = activity.findViewById(R.id.drama_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(TheatreTest.text(list.getChildAt(i), R.id.drama_item_content));
        }
        // Collator order puts Č between C and D. Comparing raw code points would place it after L
        // instead, since Č is U+010C.
        assertEquals(List.of("Babička", "Čarodějnice", "Lucerna"), names);
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getLogo());
    }

    @Test
    public void tappingADramaOpensItsMusicScreenWithUpArrow() throws Exception {
        Intent intent = TheatreTest.tapDrama("Lucerna");
        assertEquals(DramaMusicActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Music/Lucerna", intent.getStringExtra("example.theatre.music.DRAMA_PATH"));
        assertEquals("Lucerna", intent.getStringExtra("example.theatre.music.DRAMA_NAME"));

        // Media is installed before the music screen is created, so the screen finds the drama's
        // files.
        TheatreTest.installMedia();
        DramaMusicActivity activity = Robolectric.buildActivity(DramaMusicActivity.class, intent).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.drama_format, "Lucerna"), toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());
        assertEquals(DramaListActivity.class.getName(), NavUtils.getParentActivityName(activity));
    }
}
