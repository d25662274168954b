/*
 * Ids occupy the first mSize slots of mList, and slots past mSize hold leftovers. Every index
 * check compares against mSize, not the array length.
 */
package com.maven.etc;

import java.util.Arrays;

/**
 * A growable list of song ids, kept in a long array.
 */
public class ListController {
	/**
	 * Starting capacity is 16; ensureCapacity grows it as needed.
	 */
	private long[] mList = new long[16];
	private int mSize = 0;

	public int size() {
		return mSize;
	}

	public long get(int index) {
		if (index < 0 || index >= mSize) throw new IndexOutOfBoundsException("index " + index + ", size " + mSize);
		return mList[index];
	}

	public void set(int index, long id) {
		if (index < 0 || index >= mSize) throw new IndexOutOfBoundsException("index " + index + ", size " + mSize);
		mList[index] = id;
	}

	public void add(long id) {
		ensureCapacity(mSize + 1);
		mList[mSize++] = id;
	}

	public void remove(int index) {
		if (index < 0 || index >= mSize) throw new IndexOutOfBoundsException("index " + index + ", size " + mSize);
		// Shifts the tail left by one; for example, with size 4, removing index 1 copies slots
		// 2..3 into 1..2.
		System.arraycopy(mList, index + 1, mList, index, mSize - index - 1);
		mSize--;
	}

	public void clear() {
		// Only resets the count; the array keeps its capacity and old values.
		mSize = 0;
	}

	/** Appends the given ids. */
	public void addArrays(long[] list) {
		if (list == null) return;
		ensureCapacity(mSize + list.length);
		System.arraycopy(list, 0, mList, mSize, list.length);
		mSize += list.length;
	}

	/** Copies the ids into out, as many as fit. */
	public void getArrays(long[] out) {
		// An out shorter than the list gets the first out.length ids; a longer one keeps its extra
		// slots unchanged.
		System.arraycopy(mList, 0, out, 0, Math.min(out.length, mSize));
	}

	private void ensureCapacity(int capacity) {
		// Grows to the larger of the need and double the capacity: adding 20 ids to 16 stored
		// needs 36, which beats 32.
		if (capacity > mList.length) mList = Arrays.copyOf(mList, Math.max(capacity, mList.length * 2));
	}
}
