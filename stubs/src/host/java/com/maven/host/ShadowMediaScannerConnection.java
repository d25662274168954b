package com.maven.host;

import android.media.MediaScannerConnection;

import org.robolectric.annotation.Implements;

/**
 * The phone's media scanner connection: takes the place of Robolectric's shadow, which only notes
 * the paths of MediaScannerConnection.scanFile, so that the platform's own code scans them
 * through the media provider and calls the listener back.
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerConnection {
}
