package com.maven.Decoder;

import android.media.AudioFormat;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Locale;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Stand-in for the native (ffmpeg based) decoder library. WAV with 16-bit or 24-bit PCM is
 * decoded here, MPEG audio layers I to III through JLayer. Other files only report their codec
 * (vorbis, flac, aac, alac, wma...): the player refuses them or gets a decoding error.
 *
 * Decoding calls return the number of BYTES written: -2 at the end of the stream, -1 on an error,
 * -11 for a damaged chunk to be skipped.
 */
public class Decoder
{
	private static final int WAV_CHUNK_FRAMES = 4096;

	private String path;
	private String codecName = "";
	private int frequency, channels, bytesPerSample = 2;
	private long durationMs;
	private long positionFrames;

	// WAV
	private RandomAccessFile wavFile;
	private long dataOffset, dataFrames;
	private byte[] wavBytes;

	// MPEG audio
	private Bitstream bitstream;
	private javazoom.jl.decoder.Decoder mpegDecoder;
	private double mpegPositionMs;

	public int initDecoder()
	{
		clean();
		return 0;
	}

	/** Opens the file and reads its format; a negative value when it cannot be opened as audio. */
	public int setDataSource(String songPath)
	{
		clean();
		path = songPath;
		codecName = "";
		frequency = channels = 0;
		dataOffset = dataFrames = 0;
		bytesPerSample = 2;
		durationMs = 0;
		byte[] head = new byte[65536];
		int n;
		try(InputStream in = new FileInputStream(songPath))
		{
			n = in.readNBytes(head, 0, head.length);
		}
		catch(IOException e)
		{
			return -1;
		}
		try
		{
			if(n >= 12 && tag(head, 0, "RIFF") && tag(head, 8, "WAVE"))
				return openWav();
			if(n >= 4 && tag(head, 0, "fLaC"))
				codecName = "flac";
			else if(n >= 36 && tag(head, 0, "OggS"))
				codecName = tag(head, 29, "vorbis") ? "vorbis" : tag(head, 28, "OpusHead") ? "opus" : tag(head, 29, "FLAC") ? "flac" : "ogg";
			else if(n >= 8 && tag(head, 4, "ftyp"))
				codecName = indexOf(head, n, "alac") >= 0 ? "alac" : "aac";
			else if(n >= 16 && (head[0] & 0xFF) == 0x30 && (head[1] & 0xFF) == 0x26 && (head[2] & 0xFF) == 0xB2 && (head[3] & 0xFF) == 0x75)
				codecName = asfCodec(head, n);
			else if(isMpeg(head, n))
				return openMpeg();
			else
				return -1;
			return 0;
		}
		catch(IOException | BitstreamException e)
		{
			clean();
			return -1;
		}
	}

	private static boolean tag(byte[] b, int off, String s)
	{
		for(int i = 0; i < s.length(); i++)
			if(b[off + i] != (byte)s.charAt(i)) return false;
		return true;
	}

	private static int indexOf(byte[] b, int n, String s)
	{
		for(int i = 0; i + s.length() <= n; i++)
			if(tag(b, i, s)) return i;
		return -1;
	}

	private static int le16(byte[] b, int off)
	{
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
	}

	private static long le32(byte[] b, int off)
	{
		return le16(b, off) | (long)le16(b, off + 2) << 16;
	}

	/** The WMA codec from the audio stream's format tag in the ASF header. */
	private static String asfCodec(byte[] b, int n)
	{
		final int[] audioMedia = { 0x40, 0x9E, 0x69, 0xF8, 0x4D, 0x5B, 0xCF, 0x11, 0xA8, 0xFD, 0x00, 0x80, 0x5F, 0x5C, 0x44, 0x2B };
		for(int i = 0; i + 56 <= n; i++)
		{
			int k = 0;
			while(k < 16 && (b[i + k] & 0xFF) == audioMedia[k]) k++;
			if(k < 16) continue;
			switch(le16(b, i + 54))
			{
			case 0x160: return "wmav1";
			case 0x161: return "wmav2";
			case 0x162: return "wmapro";
			case 0x163: return "wmalossless";
			case 0x0A:	return "wmavoice";
			}
		}
		return "asf";
	}

	private int openWav() throws IOException
	{
		wavFile = new RandomAccessFile(path, "r");
		byte[] h = new byte[40];
		long pos = 12, fileLength = wavFile.length();
		int formatTag = -1, bits = 0, blockAlign = 0;
		while(pos + 8 <= fileLength)
		{
			wavFile.seek(pos);
			wavFile.readFully(h, 0, 8);
			long size = le32(h, 4);
			if(tag(h, 0, "fmt "))
			{
				wavFile.readFully(h, 0, (int)Math.min(size, h.length));
				formatTag = le16(h, 0);
				channels = le16(h, 2);
				frequency = (int)le32(h, 4);
				blockAlign = le16(h, 12);
				bits = le16(h, 14);
				if(formatTag == 0xFFFE && size >= 26) formatTag = le16(h, 24);
			}
			else if(tag(h, 0, "data"))
			{
				dataOffset = pos + 8;
				if(blockAlign > 0) dataFrames = Math.min(size, fileLength - dataOffset) / blockAlign;
				break;
			}
			pos += 8 + size + (size & 1);
		}
		if(formatTag < 0 || dataOffset == 0 || channels <= 0 || frequency <= 0) return -1;
		if(formatTag == 1)
			codecName = bits == 8 ? "pcm_u8" : String.format(Locale.US, "pcm_s%dle", bits);
		else if(formatTag == 3)
			codecName = String.format(Locale.US, "pcm_f%dle", bits);
		else if(formatTag == 6)
			codecName = "pcm_alaw";
		else if(formatTag == 7)
			codecName = "pcm_mulaw";
		else
			codecName = "unknown";
		bytesPerSample = bits / 8;
		durationMs = dataFrames * 1000 / frequency;
		wavBytes = new byte[WAV_CHUNK_FRAMES * channels * bytesPerSample];
		wavFile.seek(dataOffset);
		return 0;
	}

	private static boolean isMpeg(byte[] b, int n)
	{
		if(n >= 10 && tag(b, 0, "ID3"))
			return true;
		return n >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xE0) == 0xE0;
	}

	private int openMpeg() throws IOException, BitstreamException
	{
		// The whole stream is walked once for the duration (frames may differ in length).
		Bitstream scan = new Bitstream(new BufferedInputStream(new FileInputStream(path)));
		try
		{
			Header header = scan.readFrame();
			if(header == null) return -1;
			codecName = header.layer() == 1 ? "mp1" : header.layer() == 2 ? "mp2" : "mp3";
			frequency = header.frequency();
			channels = header.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
			double ms = 0;
			while(header != null)
			{
				ms += header.ms_per_frame();
				scan.closeFrame();
				header = scan.readFrame();
			}
			durationMs = (long)ms;
		}
		finally
		{
			scan.close();
		}
		return openMpegStream();
	}

	private int openMpegStream() throws IOException
	{
		closeMpeg();
		bitstream = new Bitstream(new BufferedInputStream(new FileInputStream(path)));
		mpegDecoder = new javazoom.jl.decoder.Decoder();
		mpegPositionMs = 0;
		return 0;
	}

	public String getCodecName()	{ return codecName; }
	public int getFrequency()		{ return frequency; }
	public int getChannels()		{ return channels; }
	public int getBytesPerSample()	{ return bytesPerSample; }
	public long getDuration()		{ return durationMs; }

	/** The AudioFormat channel mask for a track of ch channels. */
	public int getChannelsForAudioTrack(int ch)
	{
		return ch == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
	}

	/** Starts decoding from the beginning. */
	public void initPacket()
	{
		seekTo(0);
	}

	public void seekTo(long microseconds)
	{
		try
		{
			if(wavFile != null)
			{
				positionFrames = Math.max(0, Math.min(dataFrames, microseconds * frequency / 1000000));
				wavFile.seek(dataOffset + positionFrames * channels * bytesPerSample);
			}
			else if(bitstream != null)
			{
				double target = microseconds / 1000.0;
				if(target < mpegPositionMs) openMpegStream();
				Header header;
				while(mpegPositionMs + 0.001 < target && (header = bitstream.readFrame()) != null)
				{
					mpegPositionMs += header.ms_per_frame();
					bitstream.closeFrame();
				}
			}
		}
		catch(IOException | BitstreamException e)
		{
			clean();
		}
	}

	/** The position in ms. */
	public int getCurrentPosition()
	{
		if(wavFile != null) return (int)(positionFrames * 1000 / frequency);
		return (int)mpegPositionMs;
	}

	public void clean()
	{
		if(wavFile != null)
		{
			try { wavFile.close(); } catch(IOException e) { }
			wavFile = null;
		}
		closeMpeg();
		positionFrames = 0;
	}

	private void closeMpeg()
	{
		if(bitstream != null)
		{
			try { bitstream.close(); } catch(BitstreamException e) { }
			bitstream = null;
		}
	}

	/** Reads the next chunk of WAV frames into wavBytes; returns the frames read, -2 at the end. */
	private int readWav() throws IOException
	{
		int frames = (int)Math.min(WAV_CHUNK_FRAMES, dataFrames - positionFrames);
		if(frames <= 0) return -2;
		wavFile.readFully(wavBytes, 0, frames * channels * bytesPerSample);
		positionFrames += frames;
		return frames;
	}

	/** 16-bit samples, interleaved. */
	public int getDecodedShortBuffer(short[] buf)
	{
		try
		{
			if(wavFile != null && bytesPerSample == 2)
			{
				int frames = readWav();
				if(frames < 0) return frames;
				int n = frames * channels;
				for(int i = 0; i < n; i++)
					buf[i] = (short)le16(wavBytes, 2 * i);
				return n * 2;
			}
			if(bitstream != null)
			{
				Header header = bitstream.readFrame();
				if(header == null) return -2;
				mpegPositionMs += header.ms_per_frame();
				try
				{
					SampleBuffer out = (SampleBuffer)mpegDecoder.decodeFrame(header, bitstream);
					int n = out.getBufferLength();
					System.arraycopy(out.getBuffer(), 0, buf, 0, n);
					return n * 2;
				}
				catch(DecoderException e)
				{
					return -11;
				}
				finally
				{
					bitstream.closeFrame();
				}
			}
		}
		catch(IOException | BitstreamException e)
		{
		}
		return -1;
	}

	/** 24-bit samples, sign-extended in ints, interleaved. */
	public int getDecodedIntBuffer(int[] buf)
	{
		if(wavFile == null || bytesPerSample != 3) return -1;
		try
		{
			int frames = readWav();
			if(frames < 0) return frames;
			int n = frames * channels;
			for(int i = 0; i < n; i++)
				buf[i] = (le16(wavBytes, 3 * i) | wavBytes[3 * i + 2] << 16);
			return n * 4;
		}
		catch(IOException e)
		{
			return -1;
		}
	}

	/** ms as m:ss (h:mm:ss from an hour). */
	public static String formatTime(long ms)
	{
		long s = ms / 1000;
		if(s >= 3600)
			return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
		return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
	}
}
