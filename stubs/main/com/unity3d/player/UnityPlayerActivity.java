/*
 * Stand-in for the Unity engine's UnityPlayerActivity (the engine itself is not part of this
 * project): a plain Activity with the lifecycle and key methods that ValroVanSdkUnityActivity
 * overrides. It renders nothing.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
