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
   * Maps headset and media keys to player command broadcasts. Key codes follow KeyEvent: 79
   * headset hook, 85/126/127 play-pause/play/pause, 87 next, 88 previous.
   */
  public void onReceive(Context context, Intent intent)
  {
    KeyEvent keyEvent = (KeyEvent)intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
    // only key-down events are handled
    if ((keyEvent == null) || (keyEvent.getAction() == 1))
      return;
    String action = "noaction";
    int keyCode = keyEvent.getKeyCode();
    switch (keyCode)
    {
    case 79:
    case 85:
    case 126:
    case 127:
      action = "com.maven.player3.musicservicecommand.togglepause";
      this.ableBroadCast = true;
      break;
    case 86:
      this.ableBroadCast = true;
      break;
    case 87:
      action = "com.maven.player3.musicservicecommand.next";
      this.ableBroadCast = true;
      break;
    case 88:
      action = "com.maven.player3.musicservicecommand.prev";
      this.ableBroadCast = true;
      break;
    case 89:
      this.ableBroadCast = true;
      break;
    case 90:
      this.ableBroadCast = true;
      break;
    default:
      this.ableBroadCast = false;
      break;
    }
    if (action.equals("noaction"))
      return;
    Intent commandIntent = new Intent(action);
    commandIntent.putExtra("isFromMediaButton", true);
    commandIntent.putExtra("keyEventDownTime", keyEvent.getDownTime());
    commandIntent.putExtra("keyEventKeyCode", keyCode);
    context.sendBroadcast(commandIntent);
    // Stop (86), rewind (89) and fast-forward (90) set the flag but keep "noaction", so they
    // return earlier. Only forwarded keys end an ordered broadcast.
    if ((this.ableBroadCast) && (isOrderedBroadcast()))
      abortBroadcast();
  }
}
