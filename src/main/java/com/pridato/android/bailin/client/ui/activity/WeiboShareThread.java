/*
 * Posts the activity's current request name and description as a Weibo status on its own thread,
 * using the token and secret held by the given PostRequest. It reports the outcome through that
 * activity's Messenger as code 0 for success or 1 for failure, matching the activity's share
 * constants.
 */
package com.pridato.android.bailin.client.ui.activity;

import android.os.Message;
import android.os.RemoteException;

import com.pridato.android.bailin.R;

import weibo4android.Weibo;
import weibo4android.WeiboException;

class WeiboShareThread extends Thread {
  /** The activity whose request is shared. */
  final PostRequest postRequest;

  /**
   * Instantiates a new weibo share thread.
   * 
   * @param postRequest
   *          the post request
   */
  WeiboShareThread(PostRequest postRequest) {
    super();
    this.postRequest = postRequest;
  }

  @Override
  public void run() {
    try {
      Weibo weibo = new Weibo();
      weibo.setToken(PostRequest.getShareToken(postRequest),
                     PostRequest.getShareSecret(postRequest));

      // reqName and reqDescription are static fields read through the instance. The status uses
      // different string resources from PostRequest.shareOnWeibo.
      weibo.updateStatus(postRequest.reqName + postRequest.getString(R.string.copyright_chinese)
                         + postRequest.reqDescription
                         + postRequest.getString(R.string.select_sortion)
                         + postRequest.getString(R.string.weibo_description));

      Message message = new Message();
      message.what = 0;
      PostRequest.getMessenger(postRequest).send(message);
    } catch (WeiboException we) {
      we.printStackTrace();
      try {
        PostRequest.getMessenger(postRequest).send(Message.obtain(null, 1));
      } catch (RemoteException re) {
        re.printStackTrace();
      }
    } catch (RemoteException e) {
      Message message = new Message();
      message.what = 1;
      try {
        PostRequest.getMessenger(postRequest).send(message);
      } catch (RemoteException re) {
        re.printStackTrace();
      }
    }
  }
}
