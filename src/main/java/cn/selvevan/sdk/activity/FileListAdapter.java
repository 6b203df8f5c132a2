/*
 * List adapter that shows each DeviceInfo's displayName in a one-line row. It keeps the very list
 * it was given, not a copy, so whoever owns that list changes what the rows show.
 */
package cn.selvevan.sdk.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class FileListAdapter extends BaseAdapter
{
  private final LayoutInflater inflater;
  private final List<DeviceInfo> devices;

  public FileListAdapter(Context context, AndouReceiveActivity activity, List<DeviceInfo> devices)
  {
    super();
    this.inflater = LayoutInflater.from(context);
    this.devices = devices;
  }

  @Override
  public int getCount()
  {
    return this.devices.size();
  }

  @Override
  public Object getItem(int position)
  {
    return this.devices.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    // The position doubles as the id, so an id names a row, not a device, once the list changes.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    // A recycled row is reused as a TextView. A new row is inflated only when none is passed in.
    TextView textView = (TextView)convertView;
    if (textView == null)
      textView = (TextView)this.inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
    textView.setText(this.devices.get(position).displayName);
    return textView;
  }
}
