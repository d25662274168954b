package maven.recorder.jnis;

/**
 * Stand-in for the native playback speed control: each block of input frames is stretched or
 * squeezed to a fixed output block by linear resampling (the pitch changes with the speed).
 * The speed is a change in percent: 0 plays at normal speed, +30 at 1.3 times, -50 at half.
 */
public class MavenRecorderPSC
{
	private static final int OUT_FRAMES = 4096;

	private static int channels = 2;
	private static int inFrames = OUT_FRAMES;

	/** Output frames per block. */
	public static int getInitBufSize()
	{
		return OUT_FRAMES;
	}

	public static void Init(int freq, short ch, short bufSize)
	{
		channels = ch > 0 ? ch : 1;
		inFrames = OUT_FRAMES;
	}

	/** Returns the input frames one output block needs at this speed. */
	public static int SetSpeed(short speed)
	{
		return Math.max(1, Math.round(OUT_FRAMES * (100 + speed) / 100.0f));
	}

	public static void setInSize(int frames)
	{
		inFrames = frames;
	}

	public static int getInSize()
	{
		return inFrames;
	}

	/** Resamples inBytes of in (16-bit interleaved) to outShorts shorts of out. */
	public static void Process(short[] in, int inOffset, int inBytes, short[] out, int outOffset, int outShorts)
	{
		int ch = channels;
		int inCount = inBytes / 2 / ch;
		int outCount = outShorts / ch;
		if(inCount <= 0 || outCount <= 0) return;
		double step = outCount > 1 ? (double)(inCount - 1) / (outCount - 1) : 0;
		for(int i = 0; i < outCount; i++)
		{
			double pos = i * step;
			int i0 = (int)pos;
			int i1 = Math.min(i0 + 1, inCount - 1);
			double frac = pos - i0;
			for(int c = 0; c < ch; c++)
			{
				double a = in[inOffset + i0 * ch + c];
				double b = in[inOffset + i1 * ch + c];
				out[outOffset + i * ch + c] = (short)Math.round(a + (b - a) * frac);
			}
		}
	}
}
