/*
 * Application object holding the list that each screen adds itself to in onCreate, so they can be
 * finished together.
 */
package cn.selvevan.sdk.activity;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class ExitApplication extends Application
{
  // 所有打开的界面，退出时一并关闭
  public List<Activity> activities = new ArrayList<Activity>();
}
