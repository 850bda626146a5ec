/*
 * Lists the drama folders bundled under the assets Music directory as a sorted vertical list and
 * opens the chosen drama in DramaMusicActivity. The drama's asset path and name travel as intent
 * extras. On every resume, the silence controller is reset.
 */
package net.mellarex.zkorodivadlo.music.activities;

import android.content.Context;
import android.content.Intent;
import android.icu.text.Collator;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.drama.FileEntry;
import app.list.DramaListAdapter;
import app.util.CompatHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import net.mellarex.zkorodivadlo.music.R;

public class DramaListActivity extends AppCompatActivity {

    public interface OnDramaSelectedListener {
        void onDramaSelected(FileEntry drama);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The toolbar must be installed before getSupportActionBar() is read, or requireNonNull throws.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drama_list);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar ab = Objects.requireNonNull(getSupportActionBar(), "getSupportActionBar() should be set");
        ab.setLogo(R.drawable.ic_theatre_logo);
        ab.setDisplayUseLogoEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        View listView = findViewById(R.id.drama_list);
        // If the drama_list view is not a RecyclerView, no list is set up.
        if (listView instanceof RecyclerView) {
            Context context = listView.getContext();
            RecyclerView recyclerView = (RecyclerView) listView;
            recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            try {
                File musicDir = new File("Music");
                // Asset paths are relative, and list returns only child names. For example, an
                // entry Hamlet becomes the path Music/Hamlet while its name stays Hamlet.
                String[] musicDirList = context.getAssets().list(musicDir.getPath());
                // A null listing produces an empty list rather than an exception.
                ArrayList<FileEntry> musicDirs = new ArrayList<>(musicDirList != null ? musicDirList.length : 0);
                if (musicDirList != null) {
                    for (String el : musicDirList) {
                        musicDirs.add(new FileEntry(new File(musicDir, el), el));
                    }
                }
                // Names are ordered by a locale-aware collator, using ICU from API 24 and
                // java.text before that. Accented letters therefore sort by language rules rather
                // than by code point.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Collator collator = Collator.getInstance();
                    musicDirs.sort((o1, o2) -> collator.compare(o1.name, o2.name));
                } else {
                    java.text.Collator collator = java.text.Collator.getInstance();
                    Collections.sort(musicDirs, (o1, o2) -> collator.compare(o1.name, o2.name));
                }
                recyclerView.setAdapter(new DramaListAdapter(musicDirs,
                        this::openDrama));
            } catch (IOException e) {
                // A failed asset listing is only logged, and the RecyclerView is then left without
                // an adapter.
                e.printStackTrace();
            }
        }
    }

    public final void openDrama(FileEntry drama) {
        // DramaMusicActivity reads the DRAMA_NAME extra for its toolbar title, so the key strings
        // must match on both sides.
        startActivity(new Intent(getBaseContext(), DramaMusicActivity.class)
                .putExtra("example.theatre.music.DRAMA_PATH", drama.file.getPath())
                .putExtra("example.theatre.music.DRAMA_NAME", drama.name));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the list resets the silence controller.
        CompatHelper.getSilenceController(this).reset();
    }
}
