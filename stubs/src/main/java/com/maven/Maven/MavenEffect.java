package com.maven.Maven;

import com.maven.InfoClass.SaveModule;

/**
 * Stand-in for the native 3D-sound engine. It keeps and returns every effect parameter and saves
 * them, with the current effect, through SaveModule; it widens mono to stereo, turns 24-bit and
 * over-48 kHz content into 16-bit at the track's rate, and fades in and out. The effects
 * themselves leave the samples as they are.
 */
public class MavenEffect
{
	private static final float FADE_SECOND = 0.5f;
	private static final int MAX_SAMPLERATE = 48000;

	private static SaveModule saveModule;

	private int outputPath;
	private int subVolumeStep;
	private int balanceMode;
	private int outFrequency = 44100;
	private int fadeMode;
	private int fadeFrames;
	private double resamplePhase;

	public void setOutputPath(int path)			{ outputPath = path; }
	public void setSubVolumeStep(int step)		{ subVolumeStep = step; }
	public void setBalanceMode(int step)		{ balanceMode = step; }

	/** Prepares for a new song; the effect settings stay as they are. */
	public void MavenInit()
	{
		MavenFadeInit();
		resamplePhase = 0;
	}

	/** Loads the stored effect parameters. */
	public void MavenInit(SaveModule module)
	{
		saveModule = module;
		Xome.params = load("Xome", Xome.params);
		Mex.params = load("Mex", Mex.params);
		Live.params = load("Live", Live.params);
		Xtx.params = load("Xtx", Xtx.params);
		Normal.params = load("Normal", Normal.params);
		Eq.saved = load("Eq", Eq.saved);
		Eq.params = Eq.saved.clone();
		SerialEq.params = load("SerialEq", SerialEq.params);
		MavenInit();
	}

	private static int[] load(String name, int[] defaults)
	{
		return saveModule == null ? defaults : saveModule.getEffectParams(name, defaults);
	}

	private static void save(String name, int[] params, int effectIndex)
	{
		if(saveModule == null) return;
		saveModule.setEffectParams(name, params);
		if(effectIndex >= 0) saveModule.setCurrentEffectIndex(effectIndex);
	}

	private static void select(int effectIndex)
	{
		if(saveModule != null) saveModule.setCurrentEffectIndex(effectIndex);
	}

	/** The content's rate and channels; the output rate follows the track's rule. */
	public void MavenContentProperty(int freq, int ch)
	{
		outFrequency = targetFrequency(freq);
		resamplePhase = 0;
	}

	private static int targetFrequency(int freq)
	{
		if(freq > MAX_SAMPLERATE)
			return (freq % 4000 == 0) ? 48000 : (freq % 22050 == 0) ? 44100 : 48000;
		return freq;
	}

	public void MavenFadeInit()
	{
		fadeMode = 0;
		fadeFrames = 0;
	}

	/** mode 1 fades in, 2 fades out, 0 plays as is; enabled 0 turns the fade off (after a seek). */
	public void setFadeSetMode(int mode, int enabled)
	{
		fadeMode = (enabled == 0) ? 0 : mode;
		fadeFrames = 0;
	}

	/** Widens n mono samples in place; returns the new count. */
	public int MonoToStereoByShort(short[] buf, int n)
	{
		for(int i = n - 1; i >= 0; i--)
		{
			buf[2 * i + 1] = buf[i];
			buf[2 * i] = buf[i];
		}
		return 2 * n;
	}

	public int MonoToStereoByInt(int[] buf, int n)
	{
		for(int i = n - 1; i >= 0; i--)
		{
			buf[2 * i + 1] = buf[i];
			buf[2 * i] = buf[i];
		}
		return 2 * n;
	}

	/** Resamples 16-bit frames to the output rate (in place allowed); returns the shorts written. */
	public int Maven16BitDownSamplingSoundProcess(short[] in, short[] out, int frames, int ch, int srcFreq)
	{
		return resample(in, null, out, frames, ch, srcFreq);
	}

	/** Turns 24-bit frames (sign-extended ints) into 16-bit at the output rate; returns the shorts written. */
	public int Maven24BitDownSamplingSoundProcess(int[] in, short[] out, int frames, int ch, int srcFreq)
	{
		return resample(null, in, out, frames, ch, srcFreq);
	}

	private int resample(short[] in16, int[] in24, short[] out, int frames, int ch, int srcFreq)
	{
		double step = (double)srcFreq / targetFrequency(srcFreq);
		int n = 0;
		double pos = resamplePhase;
		for(; pos < frames; pos += step, n++)
		{
			int i0 = (int)pos;
			int i1 = Math.min(i0 + 1, frames - 1);
			double frac = pos - i0;
			for(int c = 0; c < ch; c++)
			{
				double a = (in16 != null) ? in16[i0 * ch + c] : (in24[i0 * ch + c] >> 8);
				double b = (in16 != null) ? in16[i1 * ch + c] : (in24[i1 * ch + c] >> 8);
				out[n * ch + c] = (short)Math.round(a + (b - a) * frac);
			}
		}
		resamplePhase = pos - frames;
		return n * ch;
	}

	/** Applies the fade to len samples from offset; the samples pass through otherwise. */
	public void MavenSoundProcess(short[] buf, int offset, int len, int ch)
	{
		if(fadeMode == 0) return;
		int fadeLength = (int)(FADE_SECOND * outFrequency);
		for(int i = offset; i + ch <= offset + len; i += ch)
		{
			float gain;
			if(fadeFrames >= fadeLength)
			{
				if(fadeMode == 1)
				{
					fadeMode = 0;
					return;
				}
				gain = 0;
			}
			else
			{
				gain = (float)fadeFrames / fadeLength;
				if(fadeMode == 2) gain = 1 - gain;
				fadeFrames++;
			}
			for(int c = 0; c < ch; c++)
				buf[i + c] = (short)(buf[i + c] * gain);
		}
	}

	public static class Xome
	{
		static int[] params = new int[1];
		public static int getDepth()				{ return params[0]; }
		public static void setDepth(int depth)		{ params[0] = depth; }
		public static void Process()				{ select(0); }
		public static void Complete(boolean save)	{ if(save) save("Xome", params, 0); }
	}

	public static class Mex
	{
		static int[] params = new int[2];
		public static int getDepth()				{ return params[0]; }
		public static int getBass()					{ return params[1]; }
		public static void setDepth(int depth)		{ params[0] = depth; }
		public static void setBass(int bass)		{ params[1] = bass; }
		public static void Process()				{ select(1); }
		public static void Complete(boolean save)	{ if(save) save("Mex", params, 1); }
	}

	public static class Live
	{
		static int[] params = new int[2];
		public static int getDepth()				{ return params[0]; }
		public static int getWide()					{ return params[1]; }
		public static void setDepth(int depth)		{ params[0] = depth; }
		public static void setWide(int wide)		{ params[1] = wide; }
		public static void Process()				{ select(2); }
		public static void Complete(boolean save)	{ if(save) save("Live", params, 2); }
	}

	public static class Xtx
	{
		static int[] params = new int[1];
		public static int getDepth()				{ return params[0]; }
		public static void setDepth(int depth)		{ params[0] = depth; }
		public static void Process()				{ select(3); }
		public static void Complete(boolean save)	{ if(save) save("Xtx", params, 3); }
	}

	public static class Normal
	{
		static int[] params = new int[3];
		public static int getDepth()				{ return params[0]; }
		public static int getTreble()				{ return params[1]; }
		public static int getBass()					{ return params[2]; }
		public static void setDepth(int depth)		{ params[0] = depth; }
		public static void setTreble(int treble)	{ params[1] = treble; }
		public static void setBass(int bass)		{ params[2] = bass; }
		public static void Process()				{ select(5); }
		public static void Complete(boolean save)	{ if(save) save("Normal", params, 5); }
	}

	/** [0] the preset (13 = custom), [1..9] the bands; saved is what was last stored. */
	public static class Eq
	{
		static int[] params = new int[10];
		static int[] saved = new int[10];
		public static int getParams(int idx, boolean fromSaved)	{ return (fromSaved ? saved : params)[idx]; }
		public static int[] getParams(boolean fromSaved)		{ return (fromSaved ? saved : params).clone(); }
		public static void setParams(int preset)				{ params[0] = preset; }
		public static void setParams(int[] values)				{ System.arraycopy(values, 0, params, 0, Math.min(values.length, params.length)); }
		public static void setParams(int idx, int value)		{ params[idx] = value; }
		public static void saveParamValues()					{ saved = params.clone(); save("Eq", saved, -1); }
		public static void Process()							{ select(4); }
		public static void Complete(boolean save)
		{
			if(save)
			{
				saved = params.clone();
				save("Eq", saved, 4);
			}
			else
				params = saved.clone();
		}
	}

	public static class SerialEq
	{
		static int[] params = new int[5];
		public static void setParams(int[] values)			{ System.arraycopy(values, 0, params, 0, Math.min(values.length, params.length)); }
		public static void setParams(int idx, int value)	{ params[idx] = value; }
		public static void Process()						{ }
		public static void Complete(boolean save)			{ if(save) save("SerialEq", params, -1); }
	}
}
