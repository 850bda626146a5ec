/*
 * Silences the device by setting the ringer mode to silent, and remembers the previous mode in
 * previousRingerMode. restore sets that remembered mode back. reset does nothing here.
 */
package app.silence;

import android.content.Context;
import android.media.AudioManager;

public class RingerModeController
        implements SilenceController
{

    public final Context context;

    public int previousRingerMode;

    public RingerModeController(Context context)
    {
        this.context = context;
    }

    @Override
    public void reset()
    {
        // ignore
    }

    @Override
    public boolean enable()
    {
        AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // If there is no AudioManager, enable changes nothing and returns false, and the previous
        // mode is not recorded.
        if (audioManager != null) {
            // Set ringer mode to silent
            this.previousRingerMode = audioManager.getRingerMode();
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            return true;
        }
        return false;
    }

    @Override
    public void restore()
    {
        AudioManager audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Without an AudioManager, restore does nothing.
        if (audioManager != null) {
            // Restore previous ringer mode
            audioManager.setRingerMode(this.previousRingerMode);
        }
    }
}
