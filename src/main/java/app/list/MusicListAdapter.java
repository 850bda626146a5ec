/*
 * Shows MusicItemSet rows in a RecyclerView and tracks at most one selected row. For each set,
 * findItem(types) picks the MusicItem to show: its index, name and duration. Sets that hold more
 * than one item also get a theme-tinted icon after the name for the shown item's category.
 * selectedPosition is shared by binding, the click handler and getSelectedItem, and -1 means
 * nothing is selected. Row ids come from each set's hashCode, which makes the ids stable.
 */
package app.list;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.drama.MusicCategory;
import app.drama.MusicItem;
import app.drama.MusicItemSet;
import app.util.CompatHelper;
import net.mellarex.zkorodivadlo.music.R;

@SuppressWarnings("WeakerAccess")
public class MusicListAdapter
        extends RecyclerView.Adapter<MusicListAdapter.MusicViewHolder>
{

    public final List<MusicItemSet> items;
    public final OnMusicSelectedListener listener;

    /**
     * Passed to findItem to choose which item of each set is shown. Rows only reflect a changed
     * value after they are bound again.
     */
    public MusicCategory[] types;
    /**
     * Holds the adapter position of the selected row, or -1 for none.
     */
    public int selectedPosition = -1;

    public MusicListAdapter(List<MusicItemSet> items,
                            MusicCategory[] types,
                            OnMusicSelectedListener listener)
    {
        this.items = items;
        this.types = types;
        this.listener = listener;
        // Stable ids make RecyclerView match rows through getItemId rather than through position
        // alone.
        setHasStableIds(true);
    }

    @Override
    public MusicViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflate view
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.music_list_item, parent, false);
        return new MusicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MusicViewHolder holder, int position)
    {
        // Get relevant item
        holder.item = this.items.get(position);
        // The same types array is used later by getSelectedItem, so both resolve a set to the same
        // item while types is unchanged.
        MusicItem item = holder.item.findItem(types);

        // Index
        holder.numberText.setText(String.format(
            holder.rootView.getContext().getResources().getString(R.string.order_format),
            item.index
        ));

        // Name
        boolean singleType = (holder.item.items.size() == 1);
        // The category icon is only needed to show which of several items in the set is being
        // displayed.
        if (singleType) {
            // Skip icon
            holder.contentText.setText(item.name);
        }
        else {
            // Add icon at the end
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(item.name);
            ssb.append("\u00a0 "); // nbsp + space

            int icon = item.category == MusicCategory.DRAMA ? R.drawable.ic_flag_drama : R.drawable.ic_flag_training;
            // Change icon color depending on current theme
            Context ctx = holder.rootView.getContext();
            // The theme's primary text color is read, so the icon matches the text in both light
            // and dark themes.
            TypedArray a = ctx.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
            // Black is the fallback when the theme does not define the attribute.
            int iconColor = a.getColor(0, ContextCompat.getColor(ctx, android.R.color.black));
            a.recycle();
            // The tint is applied to the drawable returned by CompatHelper.wrapDrawable, not to
            // the resource drawable itself.
            Drawable d = CompatHelper.wrapDrawable(ctx.getResources().getDrawable(icon));
            d.setTint(iconColor);
            // An ImageSpan draws its drawable within the drawable's bounds, so the bounds are set
            // to the intrinsic size first.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            ssb.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), ssb.length() - 1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.contentText.setText(ssb);
        }

        // Duration
        holder.durationText.setText(item.getDuration());

        // Selected
        holder.rootView.setSelected(selectedPosition == position);

        // Clicked!
        holder.rootView.setOnClickListener(view -> {
            // Without a listener a tap changes nothing, not even the selection.
            if (listener != null) {
                // Tapping the row that is already selected skips the state change but still
                // notifies the listener.
                if (selectedPosition != position) {
                    // Unselect previous
                    int oldPosition = selectedPosition;
                    selectedPosition = position;
                    // The new row is marked directly. The old row is rebound through
                    // notifyItemChanged, and because selectedPosition no longer equals its
                    // position, binding clears its selected state.
                    holder.rootView.setSelected(true);
                    if (oldPosition != -1) {
                        notifyItemChanged(oldPosition);
                    }
                }
                // The position passed here is the one captured at bind time for this row.
                listener.onItemSelected(selectedPosition, item);
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return this.items.size();
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the set's hashCode, which keeps the same row id across data changes as long as
        // that value does not change.
        return items.get(position).hashCode();
    }

    /**
     * Callback for when a item from list has been selected.
     */
    public interface OnMusicSelectedListener
    {

        /**
         * Handle a item click.
         */
        void onItemSelected(int position, MusicItem item);
    }

    /**
     * Get currently selected item.
     *
     * @return Selected item in current selection, null if no item is selected right now.
     */
    public MusicItem getSelectedItem()
    {
        // The item is resolved with the current types, so it matches the one reported on click
        // only if types has not changed since.
        if (selectedPosition != -1) {
            return items.get(selectedPosition).findItem(types);
        }
        else {
            return null;
        }
    }

    /**
     * View holder for {@link MusicItem}.
     */
    public class MusicViewHolder
            extends RecyclerView.ViewHolder
    {

        public final View rootView;
        public final TextView numberText;
        public final TextView contentText;
        public final TextView durationText;
        public MusicItemSet item;

        public MusicViewHolder(View view)
        {
            super(view);
            rootView = view;
            numberText = view.findViewById(R.id.music_item_number);
            contentText = view.findViewById(R.id.music_item_content);
            durationText = view.findViewById(R.id.music_item_duration);
        }

        @Override
        public String toString()
        {
            return super.toString() + " '" + contentText.getText() + "'";
        }
    }
}
