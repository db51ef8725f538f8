/*
 * Base for callbacks on the loading of emoji metadata. Its factory returns a font-request config
 * only when a system app provides the emoji font.
 */
package emoji;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;

import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;

import java.util.List;

/**
 * Receives the outcome of loading the emoji font metadata.
 */
public abstract class EmojiLoaderCallback extends EmojiCompat.MetadataRepoLoaderCallback {
    public static final String ACTION_LOAD_EMOJI_FONT = "androidx.content.action.LOAD_EMOJI_FONT";

    /**
     * A config that loads from the system's emoji font provider, or null when no system app
     * provides one.
     */
    public static FontRequestEmojiCompatConfig createDefaultConfig(Context context) {
        // Asks the package manager for content providers that answer the load-emoji-font action.
        // Flags 0 adds no extra filter.
        List<ResolveInfo> providers = context.getPackageManager()
                .queryIntentContentProviders(new Intent(ACTION_LOAD_EMOJI_FONT), 0);
        for (ResolveInfo info : providers) {
            ProviderInfo provider = info.providerInfo;
            // Only a provider from a system-image app counts, so a provider in an installed
            // non-system app never gives a config.
            if (provider != null && provider.applicationInfo != null
                    && (provider.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return new FontRequestEmojiCompatConfig(context);
            }
        }
        return null;
    }
}
