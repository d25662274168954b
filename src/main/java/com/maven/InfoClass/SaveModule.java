/*
 * Wraps one SharedPreferences with typed getters and setters, and each setter commits its own
 * edit. Int arrays are stored as comma-joined text through join and split, and song lists the same
 * way with longs. The equalizer user-set names are kept as a JSON array, and each name keys its
 * own string under the eqUserset_ prefix. getCurrentEffect and getUserModuleName combine the
 * effect index, the user-set index and the name list into the name shown. Every reader falls back
 * to a fixed default when its key is missing.
 */
package com.maven.InfoClass;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The player's saved state over the "SaveModule" preferences: play mode, shuffle, the song list
 * and index, the current effect with its parameters, the equalizer user sets and the other
 * sound settings. The widgets read their background colour through it as well.
 */
public class SaveModule
{
	// Effect indexes: 0 Xome, 1 Mex, 2 Live, 3 Xtx, 4 Eq, 5 Normal.
	private static final String[] EFFECT_NAMES = { "XOME-i", "MEX", "LIVE", "eVS", "EQ", "NORMAL" };
	private static final String EQ_USERSET_LIST = "eqUsersetList";
	private static final String EQ_USERSET = "eqUserset_";

	/**
	 * Supplied by the caller; every read and write in this class goes through it.
	 */
	private final SharedPreferences pref;

	public SaveModule(SharedPreferences pref)
	{
		this.pref = pref;
	}

	private void putInt(String key, int value)
	{
		// commit writes synchronously, and each call is a separate edit, so every setter is a
		// write of its own.
		pref.edit().putInt(key, value).commit();
	}

	private void putBoolean(String key, boolean value)
	{
		pref.edit().putBoolean(key, value).commit();
	}

	/**
	 * For example {3,0,-2} gives "3,0,-2", and an empty array gives "".
	 */
	private static String join(int[] values)
	{
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < values.length; i++)
		{
			if(i > 0) sb.append(',');
			sb.append(values[i]);
		}
		return sb.toString();
	}

	private static int[] split(String text)
	{
		// Empty text maps to an empty array, because "".split(",") gives one empty part and
		// parseInt would throw on it; any other part that is not a number throws
		// NumberFormatException.
		if(text.length() == 0) return new int[0];
		String[] parts = text.split(",");
		int[] values = new int[parts.length];
		for(int i = 0; i < parts.length; i++)
			values[i] = Integer.parseInt(parts[i]);
		return values;
	}

	public void setPlayMode(int playMode)		{ putInt("playMode", playMode); }
	public int getPlayMode()					{ return pref.getInt("playMode", 0); }

	public void setIsShuffle(boolean isShuffle)	{ putBoolean("isShuffle", isShuffle); }
	public boolean getIsShuffle()				{ return pref.getBoolean("isShuffle", false); }

	public void setSongIndex(int index)			{ putInt("songIndex", index); }
	public int getSongIndex()					{ return pref.getInt("songIndex", 0); }

	public void setSongList(String key, long[] list)
	{
		StringBuilder sb = new StringBuilder();
		// The null check in the loop condition stores a null list as "", which reads back as an
		// empty array rather than null.
		for(int i = 0; list != null && i < list.length; i++)
		{
			if(i > 0) sb.append(',');
			sb.append(list[i]);
		}
		pref.edit().putString(key, sb.toString()).commit();
	}

	/** The saved list, or null when nothing is saved under key. */
	public long[] getSongList(String key)
	{
		String text = pref.getString(key, null);
		if(text == null) return null;
		// Same empty-text guard as split, so a stored "" reads as an empty list and not as a parse
		// failure.
		if(text.length() == 0) return new long[0];
		String[] parts = text.split(",");
		long[] list = new long[parts.length];
		for(int i = 0; i < parts.length; i++)
			list[i] = Long.parseLong(parts[i]);
		return list;
	}

	public void setCurrentEffectIndex(int index)	{ putInt("currentEffect", index); }
	public int getCurrentEffectIndex()				{ return pref.getInt("currentEffect", 0); }

	public String getCurrentEffect()
	{
		int index = getCurrentEffectIndex();
		// Index 4 shows the selected user-set name instead of the fixed label; an index outside
		// 0..5 gives "".
		if(index == 4) return getUserModuleName();
		return (index >= 0 && index < EFFECT_NAMES.length) ? EFFECT_NAMES[index] : "";
	}

	/** The name shown for the equalizer effect: the selected user set, else "EQ". */
	public String getUserModuleName()
	{
		String[] list = getEqUsersetList();
		int index = getEqUsersetIndex();
		// For example, list ["Rock","Jazz"] with index 1 gives "Jazz"; the default index -1, or an
		// index past the end, gives "EQ".
		return (index >= 0 && index < list.length) ? list[index] : EFFECT_NAMES[4];
	}

	public boolean getIsEqualizerOn()				{ return getCurrentEffectIndex() == 4; }

	/** Stored parameters of one effect, or defaults when none are saved. */
	public int[] getEffectParams(String effect, int[] defaults)
	{
		String text = pref.getString("effect_" + effect, null);
		// Returns a clone so that a caller who changes the result cannot change the defaults array
		// it passed in.
		if(text == null) return defaults.clone();
		int[] values = split(text);
		// A stored array of another length, such as 3 values where 5 are expected, is ignored and
		// the defaults are returned.
		return values.length == defaults.length ? values : defaults.clone();
	}

	public void setEffectParams(String effect, int[] values)
	{
		pref.edit().putString("effect_" + effect, join(values)).commit();
	}

	public void setIsEqSaved(boolean isEqSaved)		{ putBoolean("isEqSaved", isEqSaved); }
	public boolean getIsEqSaved()					{ return pref.getBoolean("isEqSaved", false); }

	public void setEqUsersetIndex(int index)		{ putInt("eqUsersetIndex", index); }
	public int getEqUsersetIndex()					{ return pref.getInt("eqUsersetIndex", -1); }

	/** The five serial equalizer values. */
	public int[] getSerialEqValueParams()
	{
		// Five zeros when nothing has been stored under SerialEq.
		return getEffectParams("SerialEq", new int[5]);
	}

	public void getSerialEqParams(int[] out)
	{
		int[] values = getSerialEqValueParams();
		// Copies at most out.length values, so a shorter out gets the first values and a longer
		// one keeps its tail unchanged.
		System.arraycopy(values, 0, out, 0, Math.min(out.length, values.length));
	}

	public String[] getEqUsersetList()
	{
		try
		{
			// The "[]" default gives an empty list, and text that does not parse as a JSON array
			// also gives an empty list through the catch.
			JSONArray names = new JSONArray(pref.getString(EQ_USERSET_LIST, "[]"));
			String[] list = new String[names.length()];
			for(int i = 0; i < list.length; i++)
				list[i] = names.getString(i);
			return list;
		}
		catch(JSONException e)
		{
			return new String[0];
		}
	}

	private void putEqUsersetList(String[] list)
	{
		JSONArray names = new JSONArray();
		for(String name : list)
			names.put(name);
		pref.edit().putString(EQ_USERSET_LIST, names.toString()).commit();
	}

	/** Saves the nine bands under name, adding the name to the list when it is new. */
	public void setEqUserset(String name, int[] params)
	{
		String[] list = getEqUsersetList();
		boolean found = false;
		// Names are compared with equals, so saving under an existing name replaces its values
		// without adding a second list entry.
		for(String n : list)
			if(n.equals(name)) found = true;
		if(!found)
		{
			String[] newList = new String[list.length + 1];
			System.arraycopy(list, 0, newList, 0, list.length);
			newList[list.length] = name;
			putEqUsersetList(newList);
		}
		// Written whether or not the name was new, so it replaces any values already stored under
		// that name.
		pref.edit().putString(EQ_USERSET + name, join(params)).commit();
	}

	/** The nine bands saved under name, or null. */
	public int[] getEqUserset(String name)
	{
		String text = pref.getString(EQ_USERSET + name, null);
		return text == null ? null : split(text);
	}

	public void deleteEqUserset(int index)
	{
		String[] list = getEqUsersetList();
		// An index outside the list does nothing.
		if(index < 0 || index >= list.length) return;
		String[] newList = new String[list.length - 1];
		for(int i = 0, j = 0; i < list.length; i++)
			if(i != index) newList[j++] = list[i];
		putEqUsersetList(newList);
		// The list is rewritten first and then the values key is removed; eqUsersetIndex is left
		// unchanged, so getUserModuleName may then show another name or fall back to "EQ".
		pref.edit().remove(EQ_USERSET + list[index]).commit();
	}

	public void setBalanceStep(int step)			{ putInt("balanceStep", step); }
	public int getBalanceStep()						{ return pref.getInt("balanceStep", 0); }

	public void setSubVolumeStep(int step)			{ putInt("subVolumeStep", step); }
	public int getSubVolumeStep()					{ return pref.getInt("subVolumeStep", 0); }

	public void setLyricsMode(boolean isLyricsOn)	{ putBoolean("lyricsMode", isLyricsOn); }
	public boolean getLyricsMode()					{ return pref.getBoolean("lyricsMode", false); }

	/** One of widgetBGred, widgetBGgreen, widgetBGblue, widgetBGalpha (0..255). */
	public int getWidgetBackground(String key)
	{
		// Alpha defaults to 255 and the colour channels to 0, so with nothing stored the
		// background is fully opaque with all colour channels at 0.
		return pref.getInt(key, key.equals("widgetBGalpha") ? 255 : 0);
	}
}
