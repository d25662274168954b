package com.maven.host;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for the device's speaker: every 16-bit sample the app writes to an AudioTrack
 * (through {@link ShadowAudioOutput}) is kept here, interleaved, and can be saved as a WAV file.
 */
public class AudioOutput {

    private static short[] samples = new short[0];
    private static int count;
    private static int rate = 44100;
    private static int channels = 2;

    /** Forgets the samples written so far. */
    public static synchronized void reset() {
        samples = new short[0];
        count = 0;
    }

    /** All samples written since reset, interleaved. */
    public static synchronized short[] samples() {
        return Arrays.copyOf(samples, count);
    }

    static synchronized void add(short[] data, int offset, int size, int sampleRate, int channelCount) {
        if (count + size > samples.length) {
            samples = Arrays.copyOf(samples, Math.max(count + size, samples.length * 2));
        }
        System.arraycopy(data, offset, samples, count, size);
        count += size;
        rate = sampleRate;
        channels = channelCount;
    }

    /** Writes the samples since reset as a 16-bit PCM WAV at the last track's rate and channels. */
    public static synchronized void writeWav(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + count * 2));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) channels));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * channels * 2));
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
