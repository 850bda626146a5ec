/*
 * Plays the current MusicItem from the app's assets through a MediaPlayer, tracked by a small
 * PlaybackState machine. The buttons, the completion listener and the timer tasks all move it
 * between states. One daemon Timer runs the periodic work: a progress refresh every 250 ms, a
 * fade-out that lowers the volume every 125 ms, and a SilenceTask every 90 s while the fragment is
 * resumed. Progress and fade ticks post their work to the UI thread. Players are made in onAttach
 * and released in onDetach, and onPause ends any playback. The host must implement
 * PlaybackCallback, which is told when a track ends on its own or fades to silence.
 */
package net.mellarex.zkorodivadlo.music.fragments;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.drama.MusicItem;
import app.playback.SilenceTask;
import net.mellarex.zkorodivadlo.music.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class PlaybackFragment extends Fragment {
    /**
     * NOTHING is idle and FINISHED means the track reached its end on its own. STARTED and FADING
     * are sounding, with the volume falling in FADING. PAUSED and FADING_PAUSED are the paused
     * forms of those two.
     */
    public enum PlaybackState {
        NOTHING,
        STARTED,
        PAUSED,
        FADING,
        FADING_PAUSED,
        FINISHED
    }

    /**
     * A second player made alongside player with the same audio attributes; in this class it is
     * only stopped in onPause and released in onDetach.
     */
    public MediaPlayer silencePlayer;
    public MediaPlayer player;
    public PlaybackState state = PlaybackState.NOTHING;

    /**
     * The daemon timer shared by all tasks below. It is created in onCreateView and cancelled in
     * onDetach, and while it is null the start methods and onResume schedule nothing.
     */
    public Timer timer;
    /**
     * Each task field is null when no task of its kind is scheduled, and the start methods test
     * this to avoid running two. A cancelled TimerTask can't be scheduled again, so a new one is
     * made each time.
     */
    public TimerTask fadeTask;
    public TimerTask progressTask;
    public TimerTask periodicTask;
    /**
     * Fade progress, from 100 (full volume) downward in steps of 8. play resets it, while resuming
     * a paused fade keeps it.
     */
    public int fadeLevel;
    public MusicItem currentTrack;
    public PlaybackCallback playbackListener;

    /**
     * Leaves the player either prepared for currentTrack or, if an IOException occurs, not
     * prepared, and returns whether it is prepared. The descriptor can be closed once the data
     * source is set, because the player holds its own reference to it.
     */
    public final boolean preparePlayer() {
        // reset returns the player to idle from any state, so a new data source can be set.
        if (player.isPlaying()) {
            player.stop();
        }
        player.reset();
        AssetFileDescriptor afd = null;
        try {
            afd = requireContext().getAssets().openFd(currentTrack.file.getPath());
            // Assets are stored inside the app package, so the descriptor's offset and length pick
            // out the track; from API N the descriptor can be passed whole.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                player.setDataSource(afd);
            } else {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
            }
            player.prepare();
            return true;
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Returns to NOTHING from every state except NOTHING, which returns at once. Active and paused
     * states stop the player if it is sounding, while FINISHED only resets the state; both cancel
     * the progress and fade tasks. A paused player is left for the next preparePlayer to reset.
     */
    public final void stopPlayback() {
        if (player != null) {
            if (state != PlaybackState.NOTHING && state != PlaybackState.FINISHED) {
                if (player.isPlaying()) {
                    player.stop();
                }
            } else if (state != PlaybackState.FINISHED) {
                // nothing is playing
                return;
            }
            state = PlaybackState.NOTHING;
            cancelProgressUpdates();
            cancelFadeOut();
        }
    }

    /**
     * Shows the pause icon while sound plays (STARTED, FADING) and the play icon otherwise. It
     * shows the track's name and duration, or the nothing-playing text, and always refreshes the
     * progress bar.
     */
    public final void updateViews() {
        View view = getView();
        if (view != null) {
            switch (state) {
                case STARTED:
                case FADING: {
                    ((ImageButton) view.findViewById(R.id.btn_play_pause)).setImageResource(R.drawable.ic_music_pause);
                    break;
                }
                default: {
                    ((ImageButton) view.findViewById(R.id.btn_play_pause)).setImageResource(R.drawable.ic_music_play);
                    break;
                }
            }
            if (currentTrack != null) {
                ((TextView) view.findViewById(R.id.lbl_playing_name)).setText(currentTrack.name);
                ((TextView) view.findViewById(R.id.lbl_playing_duration)).setText(currentTrack.getDuration());
            } else {
                ((TextView) view.findViewById(R.id.lbl_playing_name)).setText(R.string.nothing_playing);
                ((TextView) view.findViewById(R.id.lbl_playing_duration)).setText(null);
            }
        }

        updateProgress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playback, container, false);

        // From a pause it resumes, and while sounding it pauses. Pausing a fade also cancels the
        // fade task, so fadeLevel stays where it is. In NOTHING or FINISHED it plays currentTrack
        // from the start.
        view.findViewById(R.id.btn_play_pause).setOnClickListener((btn) -> {
            if (isPaused()) {
                resume();
            } else if (isActive()) {
                if (player != null) {
                    if (state == PlaybackState.STARTED) {
                        player.pause();
                        state = PlaybackState.PAUSED;
                        cancelProgressUpdates();
                    } else if (state == PlaybackState.FADING) {
                        player.pause();
                        state = PlaybackState.FADING_PAUSED;
                        cancelProgressUpdates();
                        cancelFadeOut();
                    }
                }
            } else {
                play();
            }
            updateViews();
        });
        view.findViewById(R.id.btn_stop).setOnClickListener((btn) -> {
            stopPlayback();
            updateViews();
        });
        // play stops whatever is going and restarts currentTrack from the beginning at full
        // volume.
        view.findViewById(R.id.btn_replay).setOnClickListener((btn) -> {
            play();
            updateViews();
        });
        // A paused track resumes instead of fading, which continues a paused fade. STARTED begins
        // a fade, and FADING stays as it is. Idle or finished states return without touching the
        // views.
        view.findViewById(R.id.btn_fade_out).setOnClickListener((btn) -> {
            if (isPaused()) {
                resume();
            } else if (isActive()) {
                if (player != null) {
                    if (state == PlaybackState.STARTED) {
                        state = PlaybackState.FADING;
                        startFadeOut();
                    }
                }
            } else {
                return;
            }
            updateViews();
        });
        // Made here before onResume schedules on it. onDetach cancels it and sets it to null, so a
        // later view creation makes a new one.
        if (timer == null) {
            timer = new Timer(true);
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlaybackCallback) {
            playbackListener = (PlaybackCallback) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement " +
                    "PlaybackCallback");
        }
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        // When the track ends on its own, the state becomes FINISHED so the bar shows 100. The
        // timers stop, and the host is told which track ended.
        player.setOnCompletionListener((p) -> {
            state = PlaybackState.FINISHED;
            cancelProgressUpdates();
            cancelFadeOut();
            updateViews();

            if (playbackListener != null) {
                playbackListener.onTrackFinished(currentTrack);
            }
        });
        silencePlayer = new MediaPlayer();
        silencePlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        playbackListener = null;
        if (player != null) {
            // With the completion listener removed, the player can no longer call back into this
            // fragment.
            player.setOnCompletionListener(null);
            player.release();
            player = null;
        }
        if (silencePlayer != null) {
            silencePlayer.release();
            silencePlayer = null;
        }
        if (periodicTask != null) {
            periodicTask.cancel();
            periodicTask = null;
        }
        // Cancelling the timer discards any progress or fade task still scheduled on it.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the fragment always ends playback. The periodic task and the silence player
        // stop, and stopPlayback returns the state to NOTHING.
        if (periodicTask != null) {
            periodicTask.cancel();
            periodicTask = null;
        }
        if (silencePlayer != null) {
            if (silencePlayer.isPlaying()) {
                silencePlayer.stop();
            }
        }
        stopPlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Run the periodic task every 90 seconds while resumed
        if (timer != null) {
            // A new task is made each time, because onPause cancelled the previous one. Delay 0
            // runs it at once, then every 1500 × 60 = 90000 ms.
            periodicTask = new SilenceTask(this);
            timer.schedule(periodicTask, 0L, 1500L * 60L);
        }

        updateViews();
    }

    // Play functions

    public final void play() {
        // Without a player or a track there is nothing to play.
        if (player == null || currentTrack == null) {
            return;
        }
        // stopPlayback leaves the state at NOTHING, so if preparing fails the fragment stays idle.
        stopPlayback();
        if (!preparePlayer()) {
            return;
        }
        // Full volume and a fadeLevel of 100 undo any earlier fade before the track starts.
        fadeLevel = 100;
        player.setVolume(1.0f, 1.0f);
        state = PlaybackState.STARTED;
        player.start();

        startProgressUpdates();
    }

    /**
     * The views update even when play returns early; a null item, for example, shows the
     * nothing-playing text.
     */
    public void playTrack(MusicItem item) {
        this.currentTrack = item;
        play();

        updateViews();
    }

    public final void resume() {
        if (player == null) {
            return;
        }
        // PAUSED goes back to STARTED. FADING_PAUSED goes back to FADING and restarts the fade
        // task from the kept fadeLevel. Other states are ignored.
        if (state == PlaybackState.PAUSED) {
            player.start();
            state = PlaybackState.STARTED;
            startProgressUpdates();
        } else if (state == PlaybackState.FADING_PAUSED) {
            player.start();
            state = PlaybackState.FADING;
            startProgressUpdates();
            startFadeOut();
        }
    }

    /**
     * Replaces the current track while keeping the relative position. The fraction is read before
     * preparePlayer resets the player: at 45 s of a 180 s track it is 0.25, so a 200 s new track
     * is sought to 50000 ms. Sounding states start the new player, and paused states stay paused
     * at that spot for resume. NOTHING only swaps the track.
     */
    public void switchTrack(MusicItem nextItem) {
        double currentProgress = getProgressFraction();

        this.currentTrack = nextItem;

        if (player != null) {
            if (state != PlaybackState.NOTHING && state != PlaybackState.FINISHED) {
                if (!preparePlayer()) {
                    // The new track can't be opened, so playback ends as with stop
                    stopPlayback();
                    updateViews();
                    return;
                }

                int duration = player.getDuration();
                // A duration of 0 leaves the new track at its start.
                if (duration != 0) {
                    int progress = (int) Math.round(duration * currentProgress);
                    player.seekTo(progress);
                }

                if (state == PlaybackState.STARTED || state == PlaybackState.FADING) {
                    player.start();
                }
            } else if (state == PlaybackState.FINISHED) {
                // we already stopped this
                state = PlaybackState.NOTHING;
            }
        }

        updateViews();
    }

    // Fading

    public final void startFadeOut() {
        // At most one fade task runs. It fires at once and then every 125 ms, doing its work on
        // the UI thread.
        if (timer != null && fadeTask == null) {
            fadeTask = new TimerTask() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // The state is checked on the UI thread because a tick that was
                            // already posted may run after a pause or stop has changed it; such
                            // ticks do nothing.
                            if ((player != null) && (state == PlaybackState.FADING)) {
                                fadeLevel -= 8;
                                if (fadeLevel > 0) {
                                    // Volume is 1 − ln(100 − fadeLevel) / ln 100, so it falls
                                    // steeply at first: level 92 gives about 0.55, 84 about 0.40
                                    // and 4 about 0.01. Starting from 100, the thirteenth tick
                                    // reaches −4, about 1.5 s after the fade began.
                                    float volume = (float) (1.0 - Math.log(100 - fadeLevel) / Math.log(100));
                                    player.setVolume(volume, volume);
                                } else {
                                    // At 0 or below the track stops as the stop button would stop
                                    // it, and the host is told that the track finished.
                                    fadeLevel = 0;
                                    stopPlayback();
                                    updateViews();

                                    if (playbackListener != null) {
                                        playbackListener.onTrackFinished(currentTrack);
                                    }
                                }
                            }
                        });
                    }
                }
            };
            timer.schedule(fadeTask, 0L, 125L);
        }
    }

    public final void cancelFadeOut() {
        if (fadeTask != null) {
            fadeTask.cancel();
            fadeTask = null;
        }
    }

    // Progress view

    public final void startProgressUpdates() {
        // Refreshes the bar at once and then every 250 ms. The activity check skips ticks that run
        // after the fragment has left its activity.
        if (timer != null && progressTask == null) {
            progressTask = new TimerTask() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> updateProgress());
                    }
                }
            };
            timer.schedule(progressTask, 0L, 250L);
        }
    }

    public final void cancelProgressUpdates() {
        if (progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
    }

    public final double getProgressFraction() {
        // Position over duration, both in ms, so 45000 of 180000 gives 0.25. NOTHING, FINISHED, no
        // player or a zero duration give 0.
        if (player != null && (state != PlaybackState.NOTHING && state != PlaybackState.FINISHED)) {
            int position = player.getCurrentPosition();
            int duration = player.getDuration();
            if (duration != 0) {
                return (double) position / duration;
            }
        }
        return 0.0;
    }

    public final void updateProgress() {
        View view = getView();
        if (view != null) {
            if (state == PlaybackState.NOTHING) {
                ((ProgressBar) view.findViewById(R.id.progress)).setProgress(0);
            } else if (state == PlaybackState.FINISHED) {
                ((ProgressBar) view.findViewById(R.id.progress)).setProgress(100);
            } else {
                // The cast truncates, so 0.999 shows 99; only FINISHED shows 100.
                int value = (int) (getProgressFraction() * 100.0);
                ((ProgressBar) view.findViewById(R.id.progress)).setProgress(value);
            }
        }
    }

    public final boolean isPaused() {
        return state == PlaybackState.PAUSED || state == PlaybackState.FADING_PAUSED;
    }

    /**
     * The states in which the player should be sounding; isPaused covers their two paused forms.
     */
    public final boolean isActive() {
        return state == PlaybackState.STARTED || state == PlaybackState.FADING;
    }

    /**
     * Implemented by the host. onTrackFinished is called both when a track ends on its own and
     * when a fade-out reaches zero.
     */
    public interface PlaybackCallback {
        void onTrackFinished(MusicItem item);
    }
}
