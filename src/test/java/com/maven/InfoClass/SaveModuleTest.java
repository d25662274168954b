/*
 * Robolectric tests that SaveModule's writes show up in a fresh SaveModule over the same
 * "SaveModule" shared preferences. One test covers play mode, shuffle, a named song list and the
 * song index. The other covers named EQ user sets. Every open() builds a new instance, so each
 * read proves the value went through preferences and not through one object's fields.
 */
package com.maven.InfoClass;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the service saves in "SaveModule" is there again for the next SaveModule over it. */
@RunWith(RobolectricTestRunner.class)
public class SaveModuleTest {

    private static SaveModule open() {
        return new SaveModule(RuntimeEnvironment.getApplication()
                .getSharedPreferences("SaveModule", Context.MODE_PRIVATE));
    }

    @Test
    public void playModeShuffleSongListAndIndexSurvive() {
        // A list name never saved reads back as null, checked before anything is written.
        assertNull(open().getSongList("songList"));
        SaveModule saved = open();
        saved.setPlayMode(2);
        saved.setIsShuffle(true);
        saved.setSongList("songList", new long[] {5, 3, 9});
        saved.setSongIndex(2);

        // A fresh instance, so these reads can only come from what was stored.
        SaveModule loaded = open();
        assertEquals(2, loaded.getPlayMode());
        assertTrue(loaded.getIsShuffle());
        assertArrayEquals(new long[] {5, 3, 9}, loaded.getSongList("songList"));
        assertEquals(2, loaded.getSongIndex());
    }

    @Test
    public void eqUsersetsAreSavedListedAndDeleted() {
        SaveModule saved = open();
        saved.setEqUserset("Rock", new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9});
        saved.setEqUserset("Jazz", new int[] {9, 8, 7, 6, 5, 4, 3, 2, 1});
        // Saving Rock again replaces its values but keeps its place, so the list reads Rock then
        // Jazz.
        saved.setEqUserset("Rock", new int[] {0, -1, -2, -3, -4, -5, -6, -7, -8});

        SaveModule loaded = open();
        assertArrayEquals(new String[] {"Rock", "Jazz"}, loaded.getEqUsersetList());
        assertArrayEquals(new int[] {0, -1, -2, -3, -4, -5, -6, -7, -8}, loaded.getEqUserset("Rock"));
        // Index 0 is Rock, the first name in the list above.
        loaded.deleteEqUserset(0);

        // Deleting removes both the name and its values and leaves Jazz untouched.
        assertArrayEquals(new String[] {"Jazz"}, open().getEqUsersetList());
        assertNull(open().getEqUserset("Rock"));
        assertArrayEquals(new int[] {9, 8, 7, 6, 5, 4, 3, 2, 1}, open().getEqUserset("Jazz"));
    }
}
