package net.mellarex.zkorodivadlo.music.testing;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.Arrays;

/**
 * Stands in for the device's asset listing: Robolectric's AssetManager.list also returns the
 * nested files ("X/01 Name.wav") beside the folder "X", while a device returns only the direct
 * children of the listed folder.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class ShadowDeviceAssetListing extends ShadowArscAssetManager14 {

    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        // Robolectric's listing for this path, which may also hold nested names such as "X/01
        // Name.wav"; a null result passes through unchanged.
        String[] names = ShadowArscAssetManager10.nativeList(ptr, path);
        // Names containing "/" are dropped so only direct children remain, as on a device.
        return names == null ? null : Arrays.stream(names).filter(name -> !name.contains("/")).toArray(String[]::new);
    }
}
