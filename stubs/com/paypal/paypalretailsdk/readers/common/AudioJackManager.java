// Stand-in for the PayPal retail SDK (PayPal Here) internals, which no registry serves.
package com.paypal.paypalretailsdk.readers.common;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.paypal.paypalretailsdk.RetailSDK;

/** Tells whether an audio-jack (Roam) reader is plugged in: a wired headset with a microphone. */
public class AudioJackManager {
    private static AudioJackManager instance;

    public static synchronized AudioJackManager getInstance() {
        if (instance == null) instance = new AudioJackManager();
        return instance;
    }

    public boolean doesRoamPluggedIn() {
        Context context = RetailSDK.getContext();
        if (context == null) return false;
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_INPUTS))
            if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) return true;
        return false;
    }
}
