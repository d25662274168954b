/*
 * Tests drive MavenMediaPlayer through setDataSource, initSpeed, Play, Pause, Stop and seekTo,
 * using generated WAV files or a bundled MP3 as input. They compare the 16-bit samples that
 * AudioOutput collected with the source file's PCM. Every test starts from a cleared AudioOutput
 * and a fresh player with fade off, so a plain play-through should reproduce the file sample for
 * sample. The state listener records every code in arrival order: 1 for each Play that starts and
 * 2 for completion. The helpers chain together: start loads and plays, awaitEnd polls the recorded
 * states and then checks the whole sequence, and playToEnd returns what AudioOutput received.
 */
package com.maven.ctrl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.maven.Maven.MavenEffect;
import com.maven.host.AudioOutput;
import com.maven.host.MediaHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The player as PlaybackService drives it: setDataSource, initSpeed, Play, Pause, Stop, seekTo. */
@RunWith(RobolectricTestRunner.class)
public class MavenMediaPlayerTest {
    /**
     * Gives each test its own directory for the WAV files, so files never carry over between
     * tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The listener adds to this list while the test thread polls and compares it, so it must be a
     * copy-on-write list that tolerates both.
     */
    private final List<Integer> states = new CopyOnWriteArrayList<Integer>();
    private MavenMediaPlayer player;

    @Before
    public void setUp() {
        // Clears the samples left by the previous test, so played() reflects only this test's
        // player.
        AudioOutput.reset();
        player = new MavenMediaPlayer(new MavenEffect());
        player.setFade(false); // the use_fadeout setting off: what is played is the file itself
        player.setOnStateListener(new MavenInterface.OnStateListener() {
            @Override
            public void onState(int msg) {
                states.add(msg);
            }
        });
    }

    /**
     * The name depends only on channels and bits: wav(300, 2, 16) writes "song216.wav". The three
     * nulls give an untagged file, which is what pcm expects.
     */
    private File wav(int millis, int channels, int bits) {
        return MediaHost.wav(new File(tmp.getRoot(), "song" + channels + bits + ".wav"), null, null, null,
                millis, channels, bits);
    }

    /** The samples of an untagged WAV written by MediaHost, as ints. */
    private static int[] pcm(File wav, int bits) throws Exception {
        // WAV data is little-endian; skipping 44 bytes assumes the plain header that MediaHost
        // writes for untagged files.
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        b.position(44);
        // Sample count is data bytes over bytes per sample. At the 44.1 kHz the tests assume
        // (30870 frames for 700 ms), 300 ms of 16-bit stereo is 13230 frames, 26460 samples and
        // 52920 bytes.
        int[] s = new int[b.remaining() / (bits / 8)];
        for (int i = 0; i < s.length; i++) {
            // For 24 bits, the two low bytes are masked to unsigned and the top byte stays signed
            // so the sign extends. Bytes FF FF FF give 0xFFFF | (-1 << 16) = -1.
            s[i] = bits == 16 ? b.getShort() : (b.get() & 0xFF) | (b.get() & 0xFF) << 8 | b.get() << 16;
        }
        return s;
    }

    private static int[] played() {
        // Widens the shorts to ints so assertArrayEquals can compare them directly with pcm's int
        // arrays.
        short[] out = AudioOutput.samples();
        int[] s = new int[out.length];
        for (int i = 0; i < s.length; i++) s[i] = out[i];
        return s;
    }

    private void start(File song, int speed) {
        // 0 means the source was accepted; the last test shows -2 for a missing file and -3 for an
        // unsupported format.
        assertEquals(0, player.setDataSource(song.getPath()));
        player.initSpeed(speed);
        assertTrue(player.Play());
    }

    /** Waits for the end; the listener must have heard started (once per Play) then completed. */
    private void awaitEnd(Integer... expected) throws InterruptedException {
        // Polls for up to 1000 × 10 ms, about 10 s, until completion (2) or -1 appears. On timeout
        // it falls through, and the assertion then fails with the states actually heard.
        for (int i = 0; i < 1000 && !states.contains(2) && !states.contains(-1); i++) Thread.sleep(10);
        // Exact list equality, so a duplicate start, an extra completion or an error code all
        // fail. With no arguments the expected list is [1, 2].
        assertEquals(Arrays.asList(expected.length > 0 ? expected : new Integer[] {1, 2}), states);
    }

    /** Plays song from the start to its end; returns what was played. */
    private int[] playToEnd(File song, int speed) throws InterruptedException {
        start(song, speed);
        awaitEnd();
        return played();
    }

    @Test
    public void stereoWavPlaysExactlyItsSamplesThenCompletes() throws Exception {
        File song = wav(300, 2, 16);
        // Speed 0 plays at normal rate. Whole-array equality means no sample may be dropped,
        // added, reordered or altered.
        assertArrayEquals(pcm(song, 16), playToEnd(song, 0));
        assertTrue(player.isCompletion());
    }

    @Test
    public void monoWavComesOutAsStereo() throws Exception {
        File song = wav(300, 1, 16);
        int[] in = pcm(song, 16), out = playToEnd(song, 0);
        // Mono frames must be duplicated into both interleaved channels, so the output is twice as
        // long and each input sample appears at 2i and 2i+1.
        assertEquals(in.length * 2, out.length);
        for (int i = 0; i < in.length; i++) {
            assertEquals(in[i], out[2 * i]);
            assertEquals(in[i], out[2 * i + 1]);
        }
    }

    @Test
    public void wav24BitComesOutAs16Bit() throws Exception {
        File song = wav(300, 2, 24);
        int[] in = pcm(song, 24), out = playToEnd(song, 0);
        assertEquals(in.length, out.length);
        // 24-bit samples must come out shifted right by 8, keeping the top 16 bits: 0x123456
        // becomes 0x1234, and -1 stays -1.
        for (int i = 0; i < in.length; i++) assertEquals(in[i] >> 8, out[i]);
    }

    @Test
    public void mp3Plays() throws Exception {
        // half a second of 44.1 kHz stereo tone, encoded by lame
        start(new File("src/test/resources/com/maven/ctrl/tone.mp3"), 0);
        // getDuration is in milliseconds; the 100 ms slack absorbs the MP3 encoder's delay and
        // padding.
        assertEquals(500, player.getDuration(), 100); // with the encoder's delay and padding
        awaitEnd();
        int[] out = played();
        // out.length / 2 counts stereo frames; 22050 frames is half a second at 44.1 kHz, and the
        // ±4000 tolerance covers decoder priming and padding.
        assertEquals(22050, out.length / 2, 4000);
        int peak = 0;
        for (int s : out) peak = Math.max(peak, Math.abs(s));
        // A peak above 4000 shows that real tone was decoded, not silence of the right length.
        assertTrue(peak > 4000);
    }

    @Test
    public void pauseThenPlayResumesWherePaused() throws Exception {
        File song = wav(1000, 2, 16);
        start(song, 0);
        // Pausing after 300 ms of a 1000 ms song must land mid-song; the check below requires
        // atPause to be strictly between 0 and the full length.
        Thread.sleep(300);
        assertTrue(player.Pause());
        assertTrue(player.isPause());
        int atPause = played().length;
        Thread.sleep(100);
        // No samples may reach the output while paused.
        assertEquals(atPause, played().length);
        assertTrue(atPause > 0 && atPause < pcm(song, 16).length);
        assertTrue(player.Play());
        // The second Play reports started again, giving 1, 1, 2. Full-array equality proves the
        // resume continued from the exact pause sample, with no gap or repeat.
        awaitEnd(1, 1, 2);
        assertArrayEquals(pcm(song, 16), played());
    }

    @Test
    public void stopEndsWithoutCompletion() throws Exception {
        player.setFade(true); // the default: the fade-out (about 0.55 s) runs into the song's end
        start(wav(1000, 2, 16), 0);
        // Stopping at 550 ms means the fade of about 0.55 s would pass the 1000 ms end of the
        // song; completion must still not be reported.
        Thread.sleep(550);
        assertTrue(player.Stop());
        int atStop = played().length;
        Thread.sleep(100);
        assertEquals(atStop, played().length);
        assertTrue(player.isStop());
        assertFalse(player.isPlaying());
        assertFalse(player.isCompletion());
        // Only the start is heard; a Stop produces neither completion nor -1.
        assertEquals(Arrays.asList(1), states);
    }

    @Test
    public void seekToMovesThePosition() throws Exception {
        File song = wav(2000, 2, 16);
        start(song, 0);
        Thread.sleep(100);
        // seekTo takes milliseconds while getCurrentPosition answers in seconds, hence 1500
        // against 1.5f.
        player.seekTo(1500);
        assertEquals(1.5f, player.getCurrentPosition(), 0.1f);
        // Played over file samples gives the fraction of the 2 s song that was heard; times 2.0
        // turns it into seconds. That is about 0.1 s before the jump plus the 0.5 s after 1500 ms,
        // so 0.6 s.
        awaitEnd();
        // about 0.1 s before the seek and the last 0.5 s after it
        assertEquals(0.6, played().length / (double) pcm(song, 16).length * 2.0, 0.15);
    }

    @Test
    public void seekWhilePausedPlaysFromTheNewPosition() throws Exception {
        File song = wav(1000, 2, 16);
        start(song, 0);
        Thread.sleep(100);
        assertTrue(player.Pause());
        int atPause = played().length;
        player.seekTo(700);
        assertTrue(player.Play());
        awaitEnd(1, 1, 2);
        int[] in = pcm(song, 16), out = played();
        // 700 ms at 44.1 kHz is 30870 frames, doubled for interleaved stereo. Everything written
        // after the pause must equal the source from that sample to the end.
        assertArrayEquals(Arrays.copyOfRange(in, 30870 * 2, in.length), Arrays.copyOfRange(out, atPause, out.length));
    }

    @Test
    public void speedControlPlaysFewerSamplesWhenFaster() throws Exception {
        File song = wav(1000, 2, 16);
        player.setPSCOnOff(true);
        int[] out = playToEnd(song, 30); // the speed setting 8 (8 * 10 - 50): 1.3 times
        // 1 / 1.3 ≈ 0.769 of the samples should be written; the 0.08 tolerance allows for the
        // padded final block.
        assertEquals(1 / 1.3, out.length / (double) pcm(song, 16).length, 0.08); // last block padded
    }

    @Test
    public void pauseOrStopBeforePlayAndPlayWhilePlayingAreHarmless() throws Exception {
        File song = wav(300, 2, 16);
        assertEquals(0, player.setDataSource(song.getPath()));
        // Before any Play, Pause and Stop still report success.
        assertTrue(player.Pause());
        assertTrue(player.Stop());
        start(song, 0);
        assertTrue(player.Play()); // no second worker on the same track
        awaitEnd();
        assertArrayEquals(pcm(song, 16), played());
        // A further 200 ms after the end, the states must still be exactly [1, 2], so no second
        // worker reported a start or a completion.
        Thread.sleep(200);
        assertEquals(Arrays.asList(1, 2), states);
    }

    @Test
    public void missingFileAndUnsupportedFormatAreRefused() {
        assertEquals(-2, player.setDataSource(new File(tmp.getRoot(), "none.mp3").getPath()));
        // An 8-bit WAV is refused with -3, unlike the 16- and 24-bit files above.
        assertEquals(-3, player.setDataSource(wav(100, 2, 8).getPath()));
        // After a refused source, Play returns false.
        assertFalse(player.Play());
    }
}
