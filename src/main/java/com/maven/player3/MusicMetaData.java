/*
 * Copies track details out of an intent's extras into public fields once, at construction, so that
 * callers then read plain fields instead of the intent.
 */
package com.maven.player3;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class MusicMetaData
{
  public String album;
  public long albumId;
  public Uri albumart;
  public String artist;
  public Long id;
  public boolean isPlaying;
  public int playmode;
  public boolean shuffleMode;
  public String title;
  private Intent intent;

  public MusicMetaData(Intent intent)
  {
    this.intent = intent;
    setMetaData();
  }

  protected void setMetaData()
  {
    // The intent must carry extras, because getExtras returns null when there are none; a missing
    // key leaves a string or the art Uri null and a number or flag at 0 or false.
    Bundle extras = this.intent.getExtras();
    this.title = extras.getString("track");
    this.artist = extras.getString("artist");
    this.album = extras.getString("album");
    // getLong returns a primitive, which is boxed into the Long field, so id is never null here.
    this.id = extras.getLong("id");
    this.isPlaying = extras.getBoolean("isPlaying");
    this.albumart = ((Uri)extras.get("albumart"));
    this.playmode = extras.getInt("playmode");
    this.shuffleMode = extras.getBoolean("shuffleMode");
    this.albumId = extras.getLong("albumId");
  }
}
