/*
 * Caches the checkbox, name and avatar views of one friend-choose row, looking each up by id on
 * first use and returning the stored view afterwards.
 */
package com.pridato.android.bailin.client.ui.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridato.android.bailin.R;

public class FriendChooseListItemHolder
{

  private View mRow;
  private CheckBox choosed;
  private TextView name;
  private ImageView headImg;

  public FriendChooseListItemHolder(View row)
  {
    this.mRow = row;
  }

  public TextView getName()
  {
    if (name == null) {
     name = (TextView) mRow.findViewById(R.id.choosefriend_name);
    }

    return name;
  }

  public ImageView getHeadImg()
  {
    if (headImg == null) {
      headImg = (ImageView)mRow.findViewById(R.id.listChooseFriendRowHeadImg);
    }
    return headImg;
  }
  public CheckBox getCheckBox(){
    // Stays null and is searched again on later calls if the row has no friends_ckbx view.
    if (choosed == null) 
      choosed = (CheckBox)mRow.findViewById(R.id.friends_ckbx);
    return this.choosed;
  }

}
