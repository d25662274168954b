/*
 * Collects every 16-bit sample passed to add, resampled by linear interpolation to one fixed rate
 * of 44100 Hz, and saves them as a little-endian 16-bit PCM WAV file. The fractional position
 * carries over from one write to the next, so the resampling continues across writes.
 */
package com.maven.host;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for the device's speaker: every 16-bit sample the app writes to an AudioTrack
 * (through {@link ShadowAudioOutput}) is kept here, interleaved, at one rate (the samples of
 * other rates resampled), and can be saved as a WAV file.
 */
public class AudioOutput {

    private static short[] samples = new short[0];
    private static int count;
    private static final int RATE = 44100;
    private static int channels = 2;
    /** Where the next kept frame falls in the frames of the next write, at their own rate. */
    private static double position;

    /** Forgets the samples written so far. */
    public static synchronized void reset() {
        samples = new short[0];
        count = 0;
        position = 0;
    }

    /** All samples written since reset, interleaved. */
    public static synchronized short[] samples() {
        return Arrays.copyOf(samples, count);
    }

    static synchronized void add(short[] data, int offset, int size, int sampleRate, int channelCount) {
        int frames = size / channelCount;
        double step = (double) sampleRate / RATE;
        int room = count + ((int) (frames / step) + 2) * channelCount;
        if (room > samples.length) {
            samples = Arrays.copyOf(samples, Math.max(room, samples.length * 2));
        }
        // linear interpolation between the two frames around each kept frame
        for (; position < frames; position += step) {
            int i = (int) position, j = Math.min(i + 1, frames - 1);
            for (int ch = 0; ch < channelCount; ch++) {
                int a = data[offset + i * channelCount + ch], b = data[offset + j * channelCount + ch];
                samples[count++] = (short) Math.round(a + (b - a) * (position - i));
            }
        }
        position -= frames;
        channels = channelCount;
    }

    /** Writes the samples since reset as a 16-bit PCM WAV at the one rate, with the last track's channels. */
    public static synchronized void writeWav(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + count * 2));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) channels));
            out.writeInt(Integer.reverseBytes(RATE));
            out.writeInt(Integer.reverseBytes(RATE * channels * 2));
            out.writeShort(Short.reverseBytes((short) (channels * 2)));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(count * 2));
            for (int i = 0; i < count; i++) {
                out.writeShort(Short.reverseBytes(samples[i]));
            }
        } finally {
            out.close();
        }
    }
}
