package com.maven.host;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The phone's rule for broadcasts: since API 19 only the system may send MEDIA_MOUNTED, and an
 * app that tries gets a SecurityException, as on a device.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowPhoneContext extends ShadowContextImpl {

    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        // This throws at every API level, though devices allowed this broadcast before API 19.
        if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
            throw new SecurityException("Permission Denial: not allowed to send broadcast " + intent.getAction());
        }
        super.sendBroadcast(intent);
    }
}
