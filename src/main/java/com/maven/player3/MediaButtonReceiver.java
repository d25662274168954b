/*
 * Turns hardware media-button key presses into the player's own command broadcasts. onReceive
 * reads the KeyEvent from the intent and maps headset hook and play/pause keys to toggle-pause,
 * and next and previous to their commands. It attaches the key code and down time and sends the
 * command. When the incoming broadcast was ordered and the key was forwarded, it then aborts that
 * broadcast, so receivers later in line do not handle the same press.
 */
package com.maven.player3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class MediaButtonReceiver extends BroadcastReceiver
{
  IPlaybackService mPlaybackService = null;
  private boolean ableBroadCast = false;

  /**
   * Maps headset and media keys to player command broadcasts.
   */
  public void onReceive(Context context, Intent intent)
  {
    // A broadcast with no KEY_EVENT extra yields null and is ignored below.
    KeyEvent keyEvent = (KeyEvent)intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
    // only key-down events are handled
    if ((keyEvent == null) || (keyEvent.getAction() == KeyEvent.ACTION_UP))
      return;
    String action = "noaction";
    int keyCode = keyEvent.getKeyCode();
    // Example: KEYCODE_MEDIA_NEXT sets action to the next command, so a next broadcast is sent; an
    // unmapped key takes the default branch, keeps "noaction", and nothing is sent.
    switch (keyCode)
    {
    case KeyEvent.KEYCODE_HEADSETHOOK:
    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
    case KeyEvent.KEYCODE_MEDIA_PLAY:
    case KeyEvent.KEYCODE_MEDIA_PAUSE:
      action = "com.maven.player3.musicservicecommand.togglepause";
      this.ableBroadCast = true;
      break;
    case KeyEvent.KEYCODE_MEDIA_STOP:
      this.ableBroadCast = true;
      break;
    case KeyEvent.KEYCODE_MEDIA_NEXT:
      action = "com.maven.player3.musicservicecommand.next";
      this.ableBroadCast = true;
      break;
    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
      action = "com.maven.player3.musicservicecommand.prev";
      this.ableBroadCast = true;
      break;
    case KeyEvent.KEYCODE_MEDIA_REWIND:
      this.ableBroadCast = true;
      break;
    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
      this.ableBroadCast = true;
      break;
    default:
      this.ableBroadCast = false;
      break;
    }
    if (action.equals("noaction"))
      return;
    Intent commandIntent = new Intent(action);
    // The forwarded intent keeps the original key code and its down time, and isFromMediaButton
    // marks that it came from a key press.
    commandIntent.putExtra("isFromMediaButton", true);
    commandIntent.putExtra("keyEventDownTime", keyEvent.getDownTime());
    commandIntent.putExtra("keyEventKeyCode", keyCode);
    context.sendBroadcast(commandIntent);
    // Stop, rewind and fast-forward set the flag but keep "noaction", so they return earlier.
    // Only forwarded keys end an ordered broadcast.
    if ((this.ableBroadCast) && (isOrderedBroadcast()))
      abortBroadcast();
  }
}
