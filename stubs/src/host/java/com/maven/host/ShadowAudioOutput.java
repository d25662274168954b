package com.maven.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The AudioTrack of the host: hands every 16-bit sample written to {@link AudioOutput} and plays
 * in real time like a device's track. Before play() a write takes only what fits in the track's
 * buffer; once playing, a blocking write returns when the rest fits, the buffer draining at the
 * sample rate. The writer spins meanwhile, so its thread stays RUNNABLE as in a native write.
 */
@Implements(AudioTrack.class)
public class ShadowAudioOutput extends ShadowAudioTrack {

    @RealObject private AudioTrack track;
    private boolean playing;
    private long writtenFrames;
    private double playedFrames;
    private long lastNanos;

    private synchronized long queuedFrames() {
        long now = System.nanoTime();
        if (playing) {
            playedFrames = Math.min(writtenFrames,
                    playedFrames + (now - lastNanos) * track.getSampleRate() / 1e9);
        }
        lastNanos = now;
        return writtenFrames - (long) playedFrames;
    }

    private int capacityFrames() {
        int frames = track.getBufferSizeInFrames();
        return frames > 0 ? frames : 1024;
    }

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts,
            int format, boolean isBlocking) {
        int channels = track.getChannelCount();
        int frames = sizeInShorts / channels;
        synchronized (this) {
            if (!playing || !isBlocking) {
                frames = (int) Math.max(0, Math.min(frames, capacityFrames() - queuedFrames()));
            }
            AudioOutput.add(audioData, offsetInShorts, frames * channels, track.getSampleRate(), channels);
            writtenFrames += frames;
        }
        while (isBlocking && isPlaying() && queuedFrames() > capacityFrames()) {
            Thread.yield();
        }
        return frames * channels;
    }

    private synchronized boolean isPlaying() {
        return playing;
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        synchronized (this) {
            queuedFrames();
            playing = true;
        }
    }

    @Implementation
    protected synchronized void native_pause() {
        queuedFrames();
        playing = false;
    }

    @Implementation
    protected synchronized void native_stop() {
        queuedFrames();
        playing = false;
    }

    @Implementation
    protected void native_release() {
        native_stop();
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        synchronized (this) {
            // This counts every queued frame as played in any state, while a device's flush has no
            // effect unless the track is stopped or paused.
            playedFrames = writtenFrames;
        }
    }
}
