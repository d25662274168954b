/*
 * mOrder and mPos are the whole state. initAndRefresh builds or keeps the permutation. The next,
 * previous and now getters move mPos around it and wrap at the ends. The list-edit methods
 * renumber the entries so that they keep naming the same songs after the list changes. Until
 * initAndRefresh runs, the order is empty and every getter returns 0.
 */
package com.maven.list;

import java.util.Random;

/**
 * The shuffled play order of the current list: a permutation of the list's indices and the
 * position of the playing song in it. Walking the order plays every song once before any
 * repeats.
 */
public class SongsShuffler {
	private int[] mOrder = new int[0];
	private int mPos = 0;
	private final Random mRandom = new Random();

	/**
	 * Makes a new order when the list size changed; with the same size the order stays and
	 * only the playing position moves to nowIndex.
	 */
	public void initAndRefresh(int size, int nowIndex) {
		if (size != mOrder.length) {
			mOrder = new int[size];
			for (int i = 0; i < size; i++) mOrder[i] = i;
			// Fisher-Yates shuffle: each slot i swaps with a random slot from 0 to i, which makes
			// every permutation equally likely. A size of 0 or 1 skips the loop.
			for (int i = size - 1; i > 0; i--) {
				int j = mRandom.nextInt(i + 1);
				int t = mOrder[i]; mOrder[i] = mOrder[j]; mOrder[j] = t;
			}
		}
		// If nowIndex is not in the order, positionOf returns 0 and playback resumes from the
		// first shuffled entry.
		mPos = positionOf(nowIndex);
	}

	public int getNextSongIndex() {
		if (mOrder.length == 0) return 0;
		// Wraps at the end: with 4 entries and mPos 3, the next position is 0.
		mPos = (mPos + 1) % mOrder.length;
		return mOrder[mPos];
	}

	public int getPreSongIndex() {
		if (mOrder.length == 0) return 0;
		// Adding the length before subtracting keeps the value non-negative. With 4 entries and
		// mPos 0 this gives 3, where (0 - 1) % 4 would be -1 in Java.
		mPos = (mPos + mOrder.length - 1) % mOrder.length;
		return mOrder[mPos];
	}

	public int getNowSongIndex() {
		if (mOrder.length == 0) return 0;
		return mOrder[mPos];
	}

	/** Follows the list item moved from index from to index to. */
	public void songIndexChange(int from, int to) {
		// Moving item 1 to 3: the value 1 becomes 3, and the values 2 and 3 shift down to 1 and 2.
		// Values outside 1..3 are untouched, so every other entry still names the same song.
		if (from >= mOrder.length || to >= mOrder.length || from == to) return;
		for (int i = 0; i < mOrder.length; i++) {
			int v = mOrder[i];
			if (v == from) mOrder[i] = to;
			else if (from < to && v > from && v <= to) mOrder[i] = v - 1;
			else if (to < from && v >= to && v < from) mOrder[i] = v + 1;
		}
	}

	/** Adds the indices size..size+count-1 of songs appended to the list, played last. */
	public void addList(int count) {
		int size = mOrder.length;
		int[] order = new int[size + count];
		System.arraycopy(mOrder, 0, order, 0, size);
		// Appended songs are added unshuffled at the end, in list order, so they play after every
		// existing entry.
		for (int i = 0; i < count; i++) order[size + i] = size + i;
		mOrder = order;
	}

	/** Drops the removed list index; higher indices move down by one. */
	public void deleteSongIndices(int index) {
		int p = positionOf(index);
		// This check is needed because positionOf falls back to 0. Without it, an absent index
		// would delete whatever song sits in the first slot.
		if (mOrder.length == 0 || mOrder[p] != index) return;
		int[] order = new int[mOrder.length - 1];
		for (int i = 0, k = 0; i < mOrder.length; i++) {
			if (i == p) continue;
			order[k++] = mOrder[i] > index ? mOrder[i] - 1 : mOrder[i];
		}
		mOrder = order;
		// Removing an entry before the cursor moves the cursor down, so it stays on the same song.
		// Removing the playing entry leaves mPos on the entry that followed it, and removing the
		// last slot wraps mPos to 0.
		if (p < mPos) mPos--;
		if (mPos >= mOrder.length) mPos = 0;
	}

	/**
	 * Linear search of the order. It returns 0 when the index is absent, and callers treat that as
	 * the first position.
	 */
	private int positionOf(int index) {
		for (int i = 0; i < mOrder.length; i++) {
			if (mOrder[i] == index) return i;
		}
		return 0;
	}
}
