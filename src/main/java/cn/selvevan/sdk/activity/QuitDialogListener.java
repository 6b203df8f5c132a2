/*
 * Dialog button handler that restores Wi-Fi through the receive screen and then calls its
 * finishAllActivities. The receive test checks that every screen is then finishing.
 */
package cn.selvevan.sdk.activity;

import android.content.DialogInterface;

public class QuitDialogListener implements DialogInterface.OnClickListener
{
  final AndouReceiveActivity activity;

  public QuitDialogListener(AndouReceiveActivity activity)
  {
    super();
    this.activity = activity;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    AndouReceiveActivity.restoreWifi(this.activity);
    this.activity.finishAllActivities();
  }
}
