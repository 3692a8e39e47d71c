/*
 * Wraps one friend list row and resolves its head image, name, extra-info text, text container and
 * new-message hint views by id, each only on its first request.
 */
package com.pridato.android.bailin.client.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridato.android.bailin.R;

/**
 * 缓存好友列表行中的子控件
 * */
public class FriendListViewItemHolder {

  /**
   * Each view field starts null and is filled by its getter; a lookup that finds nothing leaves
   * the field null, so the search repeats on the next call.
   */
  private ImageView headImg;
  private TextView request;
  private TextView name;
  private RelativeLayout rl;
  private TextView newmsghint;
  private View mRow;

  public FriendListViewItemHolder(View row) {
    this.mRow = row;
  }
  
  public TextView getName() {
    if (name == null) {
      name = (TextView)mRow.findViewById(R.id.friend_name);
    }
    return name;
  }

  public TextView getRequest() {
    if (request == null) {
      request = (TextView)mRow.findViewById(R.id.more_friendinfo_view);
    }
    return request;
  }

  public ImageView getHeadImg() {
    if (headImg == null) {
      headImg = (ImageView)mRow.findViewById(R.id.listFriendRowHeadImg);
    }
    return headImg;
  }
  public RelativeLayout getRelativeLayout() {
    if (rl == null) {
      rl = (RelativeLayout)mRow.findViewById(R.id.friend_text_rl);
    }
    return rl;
  }
  public TextView getNewmsghint() {
    if (newmsghint == null) {
      newmsghint = (TextView)mRow.findViewById(R.id.friend_msg_hint);
    }
    return newmsghint;
  }
}
