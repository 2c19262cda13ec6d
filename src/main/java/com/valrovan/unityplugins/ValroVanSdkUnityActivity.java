/*
 * Unity activity that binds SelfHostBridge for its lifetime and lets it intercept the back key.
 */
package com.valrovan.unityplugins;

import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.calraro.selfhost.SelfHostBridge;
import com.unity3d.player.UnityPlayerActivity;

public class ValroVanSdkUnityActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // attach runs before super.onCreate, so the bridge holds this activity before the Unity
        // player is set up.
        SelfHostBridge.attach(this);
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.takeSurface(null);
        window.setFormat(PixelFormat.RGBX_8888);
    }

    @Override
    protected void onDestroy() {
        SelfHostBridge.detach();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // If the bridge consumes the back key, default handling is skipped; otherwise back()
            // is notified and the key still reaches super.
            if (SelfHostBridge.consumeBack()) return true;
            SelfHostBridge.back();
        }
        return super.onKeyDown(keyCode, event);
    }
}
