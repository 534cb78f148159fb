package com.brasavex.tvbox;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.getcapacitor.BridgeActivity;

import java.util.Collections;

public class MainActivity extends BridgeActivity {

    /** Dynamic share-target shortcut: surfaces in the phone's share sheet. */
    static final String SHARE_SHORTCUT = "share_to_tv";
    static final String SHARE_CATEGORY = "com.brasavex.tvbox.SHARE_TO_TV";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so Bridge init sees it.
        registerPlugin(TvboxNativePlugin.class);
        super.onCreate(savedInstanceState);
        publishShareTarget();
        noteShare(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        noteShare(intent);
    }

    /**
     * Route hardware keys to the plugin before they reach the WebView; keys the
     * plugin handles are consumed here.
     */
    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        if (TvboxNativePlugin.handleKey(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    /**
     * Publish a dynamic Sharing shortcut so "TVBox" appears directly in the system
     * share sheet. Failures are only logged.
     */
    private void publishShareTarget() {
        try {
            ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(this, SHARE_SHORTCUT)
                    .setShortLabel("На телевизор")
                    .setLongLabel("Показать на телевизоре")
                    .setIcon(IconCompat.createWithResource(this, R.mipmap.ic_launcher))
                    .setIntent(new Intent(Intent.ACTION_MAIN, null, this, MainActivity.class))
                    .setLongLived(true)
                    .setCategories(Collections.singleton(SHARE_CATEGORY))
                    .build();
            ShortcutManagerCompat.pushDynamicShortcut(this, shortcut);
        } catch (Exception e) {
            Log.w("TvboxShare", "share target: " + e.getMessage());
        }
    }

    /** Tell the launcher a share happened so it promotes the target. */
    private void noteShare(Intent intent) {
        if (intent != null && Intent.ACTION_SEND.equals(intent.getAction())) {
            try {
                ShortcutManagerCompat.reportShortcutUsed(this, SHARE_SHORTCUT);
            } catch (Exception ignored) {
            }
        }
    }
}
