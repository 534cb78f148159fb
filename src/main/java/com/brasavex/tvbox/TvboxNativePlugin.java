package com.brasavex.tvbox;

import android.content.Context;
import android.view.KeyEvent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** The web UI's way to the native remote: RemoteService on/off and the volume keys. */
@CapacitorPlugin(name = "TvboxNative")
public class TvboxNativePlugin extends Plugin {

    /** The loaded plugin, if any: MainActivity hands it the hardware keys. */
    private static volatile TvboxNativePlugin loaded;

    @Override
    public void load() {
        loaded = this;
    }

    @Override
    protected void handleOnDestroy() {
        if (loaded == this) loaded = null;
    }

    @PluginMethod
    public void startRemote(PluginCall call) {
        RemoteService.start(getContext(), call.getString("server", ""), call.getString("token", ""));
        call.resolve();
    }

    @PluginMethod
    public void stopRemote(PluginCall call) {
        RemoteService.stop(getContext());
        call.resolve();
    }

    @PluginMethod
    public void setVolumeKeys(PluginCall call) {
        boolean enabled = call.getBoolean("enabled", true);
        getContext().getSharedPreferences(RemoteService.PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean("volumeKeys", enabled).apply();
        RemoteService.applyVolumeKeys(enabled);
        call.resolve();
    }

    /**
     * Volume up/down go to the web UI as the "volumeKey" event while it listens and
     * volume-key control is on; those keys are consumed (down and up). Returns false
     * for every other key.
     */
    static boolean handleKey(KeyEvent event) {
        TvboxNativePlugin plugin = loaded;
        int code = event.getKeyCode();
        if (plugin == null || (code != KeyEvent.KEYCODE_VOLUME_UP && code != KeyEvent.KEYCODE_VOLUME_DOWN)
                || !plugin.getContext().getSharedPreferences(RemoteService.PREFS, Context.MODE_PRIVATE)
                        .getBoolean("volumeKeys", true)
                || !plugin.hasListeners("volumeKey")) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            JSObject data = new JSObject();
            data.put("key", code == KeyEvent.KEYCODE_VOLUME_UP ? "up" : "down");
            plugin.notifyListeners("volumeKey", data);
        }
        return true;
    }
}
