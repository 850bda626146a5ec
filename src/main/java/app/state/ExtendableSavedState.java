/*
 * Saved view state that carries a map of named Bundles alongside the parent's state. writeToParcel
 * writes the parent state, then the entry count, then all keys, then all bundles, keeping index
 * order. The private parcel constructor reads them back in that same order and pairs keys[i] with
 * bundles[i]. CREATOR rebuilds instances from a parcel, with or without a class loader.
 */
package app.state;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

public class ExtendableSavedState extends AbsSavedState
{

    public final SimpleArrayMap<String, Bundle> states;

    private ExtendableSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
        // The count comes first, because readStringArray and readTypedArray fill arrays that are
        // already allocated with the matching length.
        int size = source.readInt();
        String[] keys = new String[size];
        source.readStringArray(keys);
        Bundle[] states = new Bundle[size];
        source.readTypedArray(states, Bundle.CREATOR);
        this.states = new SimpleArrayMap<>(size);
        for (int i = 0; i < size; i++) {
            this.states.put(keys[i], states[i]);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        int size = this.states.size();
        dest.writeInt(size);
        String[] keys = new String[size];
        Bundle[] states = new Bundle[size];
        // Walking the map by index keeps each key at the same array index as its bundle.
        for (int i = 0; i < size; i++) {
            keys[i] = this.states.keyAt(i);
            states[i] = this.states.valueAt(i);
        }
        dest.writeStringArray(keys);
        dest.writeTypedArray(states, 0);
    }

    /**
     * Starts with an empty map to which callers add named bundles.
     */
    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        this.states = new SimpleArrayMap<>();
    }

    @Override
    public String toString() {
        return "ExtendableSavedState{"
                + Integer.toHexString(System.identityHashCode(this))
                + " states=" + this.states
                + "}";
    }

    public static final Parcelable.Creator<ExtendableSavedState> CREATOR = new Parcelable.ClassLoaderCreator<ExtendableSavedState>()
    {

        @Override
        public ExtendableSavedState createFromParcel(Parcel parcel)
        {
            // This variant has no class loader, so null is passed to the parent state.
            return new ExtendableSavedState(parcel, null);
        }

        @Override
        public ExtendableSavedState[] newArray(int i)
        {
            return new ExtendableSavedState[i];
        }

        @Override
        public ExtendableSavedState createFromParcel(final Parcel parcel, final ClassLoader classLoader)
        {
            return new ExtendableSavedState(parcel, classLoader);
        }
    };
}
