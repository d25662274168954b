/*
 * A plain holder whose public fields are set in ArtistAlbumAdapter.bindView.
 */
package com.maven.list;

/** The artist a cell of the artist grid stands for: the tag of the cell's line2 view. */
public class ArtistTag {
    public long artistId;
    public String artistName;
}
