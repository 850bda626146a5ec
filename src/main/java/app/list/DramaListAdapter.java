/*
 * Shows a list of FileEntry values in a RecyclerView, one row per entry with its name, and passes
 * a tapped entry to an optional selection listener. onCreateViewHolder inflates a row layout and
 * the holder looks up its text view once. onBindViewHolder then fills that holder for a position,
 * stores the entry it now shows, and sets a click handler that reports that entry. The adapter
 * reads the list it was given directly, so the row count and contents follow that list.
 */
package app.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.drama.FileEntry;
import net.mellarex.zkorodivadlo.music.R;
import net.mellarex.zkorodivadlo.music.activities.DramaListActivity;

/**
 * {@link RecyclerView.Adapter} that can display a {@link FileEntry}.
 */
public class DramaListAdapter
        extends RecyclerView.Adapter<DramaListAdapter.DramaViewHolder>
{

    public final List<FileEntry> items;
    public final DramaListActivity.OnDramaSelectedListener listener;

    /**
     * Construct adapter.
     *
     * @param items    List of files.
     * @param listener Listener (can be null).
     */
    public DramaListAdapter(List<FileEntry> items, DramaListActivity.OnDramaSelectedListener listener)
    {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public DramaViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflate view
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.drama_list_item, parent, false);
        return new DramaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DramaViewHolder holder, int position)
    {
        // Storing the entry on the holder lets the click handler report the entry this recycled
        // row shows now.
        holder.item = this.items.get(position);
        holder.contentText.setText(this.items.get(position).name);

        holder.rootView.setOnClickListener(view -> {
            // The listener may be null, and then taps are ignored.
            if (listener != null) {
                listener.onDramaSelected(holder.item);
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }


    /**
     * View holder for {@link FileEntry}.
     */
    public class DramaViewHolder
            extends RecyclerView.ViewHolder
    {

        public final View rootView;
        public final TextView contentText;
        public FileEntry item;

        public DramaViewHolder(View view)
        {
            super(view);
            rootView = view;
            // The text view is looked up once per holder, so binding does not search the view tree
            // again.
            contentText = view.findViewById(R.id.drama_item_content);
        }

        @Override
        public String toString()
        {
            return super.toString() + " '" + contentText.getText() + "'";
        }
    }
}
