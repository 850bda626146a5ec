/*
 * Writes an ExtendableSavedState holding two named bundles and a super state into a Parcel. It
 * then reads the parcel back through both CREATOR entry points and checks that each copy keeps
 * every bundle and the super state.
 */
package app.state;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExtendableSavedStateTest {

    @Test
    public void everyBundleAndTheSuperStateSurviveAParcel() {
        Bundle superState = new Bundle();
        superState.putString("view", "music list");
        ExtendableSavedState state = new ExtendableSavedState(superState);
        Bundle list = new Bundle();
        list.putInt("selected", 3);
        Bundle playback = new Bundle();
        playback.putString("track", "Storm");
        state.states.put("list", list);
        state.states.put("playback", playback);

        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // The cast exposes the ClassLoaderCreator overload alongside the plain createFromParcel.
        Parcelable.ClassLoaderCreator<ExtendableSavedState> creator =
                (Parcelable.ClassLoaderCreator<ExtendableSavedState>) ExtendableSavedState.CREATOR;
        // Writing leaves the position at the end, so each read must start again at 0; the second
        // rewind is needed because the first read advanced the position.
        parcel.setDataPosition(0);
        ExtendableSavedState plain = creator.createFromParcel(parcel);
        parcel.setDataPosition(0);
        ExtendableSavedState withLoader = creator.createFromParcel(parcel, getClass().getClassLoader());
        // The parcel is recycled only after both copies have been built from it.
        parcel.recycle();

        for (ExtendableSavedState copy : List.of(plain, withLoader)) {
            assertEquals(2, copy.states.size());
            assertEquals(3, copy.states.get("list").getInt("selected"));
            assertEquals("Storm", copy.states.get("playback").getString("track"));
            assertEquals("music list", ((Bundle) copy.getSuperState()).getString("view"));
        }
    }
}
