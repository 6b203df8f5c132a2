/*
 * Click listener that passes any click on its view to the receive screen's showQuitDialog, so the
 * user is asked before quitting.
 */
package cn.selvevan.sdk.activity;

import android.view.View;

public class BackClickListener implements View.OnClickListener
{
  final AndouReceiveActivity activity;

  public BackClickListener(AndouReceiveActivity activity)
  {
    super();
    this.activity = activity;
  }

  @Override
  public void onClick(View view)
  {
    this.activity.showQuitDialog();
  }
}
