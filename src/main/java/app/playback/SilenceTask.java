/*
 * When fired, switches the fragment's silence player over to the bundled silent raw clip.
 * TimerTask runs on a timer thread, so the player work is posted to the UI thread of the
 * fragment's activity.
 */
package app.playback;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;

import java.io.IOException;
import java.util.TimerTask;

import net.mellarex.zkorodivadlo.music.R;
import net.mellarex.zkorodivadlo.music.fragments.PlaybackFragment;

// Stops the current playback and starts the silent clip instead.
public class SilenceTask extends TimerTask {

    public final PlaybackFragment fragment;

    public SilenceTask(PlaybackFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // A detached fragment has no activity to post to, so the run is skipped.
        if (fragment.getActivity() == null) return;
        fragment.getActivity().runOnUiThread(() -> {
            MediaPlayer player = fragment.silencePlayer;
            if (player == null) return;
            if (player.isPlaying()) {
                player.stop();
            }
            // reset returns the player to idle, which is required before a new data source can be
            // set.
            player.reset();

            AssetFileDescriptor afd = null;
            try {
                afd = fragment.getResources().openRawResourceFd(R.raw.silence);
                // The AssetFileDescriptor overload of setDataSource exists only from API 24. Older
                // versions pass the descriptor, its offset and its length instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    player.setDataSource(afd);
                } else {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
                }
                player.prepare();
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The descriptor is closed in finally, after prepare and start, whether or not
                // they threw.
                if (afd != null) {
                    try {
                        afd.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
