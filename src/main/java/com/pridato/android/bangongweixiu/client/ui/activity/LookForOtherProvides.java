/*
 * Shows the provides of the user whose id arrives under USER_ID, one at a time, with previous and
 * next buttons. onCreate shows a loading dialog and starts a thread that fetches the list into
 * provdes. It then posts a success or failure message through mMessenger to mHandler. On success
 * with at least one item, mHandler shows the first provide through showProvideInfo, which records
 * the index and sets which navigation buttons are visible.
 */
package com.pridato.android.bangongweixiu.client.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.pridato.android.bangongweixiu.R;
import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.client.ui.components.CustomProgressDialog;
import com.pridato.android.bangongweixiu.client.ui.components.CustomToast;
import com.pridato.android.bangongweixiu.parcelableBeans.Provide;

import java.util.List;

/**
 * 查看他人服务列表
 * 
 */
public class LookForOtherProvides extends Activity {

    private static final String TAG = LookForOtherProvides.class.getSimpleName();

    private int userid;

    private TextView nameTV;

    private ImageView photoIV;

    private TextView descriptionTV;

    private Button preBtn;

    private Button nextBtn;

    private Button backBtn;

    /**
     * Written by the worker thread before it sends its message. mHandler reads it only after that
     * message arrives.
     */
    private List<Provide> provdes;

    /**
     * Starts at 0, so the first successful load shows the first provide.
     */
    private int provide_index = 0;

    private ProgressDialog getHisProvidesPD;

    private final int GET_PROVIDES_SUCCESSFULLY = 0;

    private final int GET_PROVIDES_FAILED = 1;

    /**
     * FriendDetail puts the friend's profile id under this key.
     */
    public static final String USER_ID = "userid";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.look_for_other_provides);
        nameTV = (TextView) findViewById(R.id.his_provide_name);
        descriptionTV = (TextView) findViewById(R.id.his_provide_description);
        photoIV = (ImageView) findViewById(R.id.hist_provide_img);

        preBtn = (Button) findViewById(R.id.previous_provide);
        nextBtn = (Button) findViewById(R.id.next_provide);
        backBtn = (Button) findViewById(R.id.other_provides_back_btn);
        backBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                LookForOtherProvides.this.finish();
            }
        });

        // The value is -1 when the extra is missing, and it is passed to the service unchanged.
        userid = this.getIntent().getIntExtra(USER_ID, -1);

        // The dialog is shown before the fetch thread starts, and both handler cases dismiss it.
        getHisProvidesPD = CustomProgressDialog.showLoadData(this);

        new Thread() {

            @Override
            public void run() {

                try {
                    provdes = SessionManager.getInstance().getCmdService().getProvidesByUserId(userid);
                    // A null list reports failure, and so does a RemoteException. An empty list
                    // still counts as success, and the handler then shows the no-provides layout.
                    if (provdes != null) {

                        Message message = new Message();
                        message.what = GET_PROVIDES_SUCCESSFULLY;
                        mMessenger.send(message);

                    } else {
                        Message message = new Message();
                        message.what = GET_PROVIDES_FAILED;
                        mMessenger.send(message);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(GET_PROVIDES_FAILED);
                }

            }
        }.start();

        preBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // showProvideInfo hides this button while the first provide is shown.
                showProvideInfo(provide_index - 1);

            }
        });

        nextBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // showProvideInfo hides this button while the last provide is shown.
                showProvideInfo(provide_index + 1);

            }
        });
    }

    // 展示provide信息
    private void showProvideInfo(int index) {

        // The index is stored before the lookup, so the buttons' next clicks step from the provide
        // now on screen.
        provide_index = index;

        Provide hisProvide = provdes.get(provide_index);

        String servername = hisProvide.name;
        nameTV.setText(servername);

        String servicedes = hisProvide.description;
        descriptionTV.setText(servicedes);

        String imgpath = hisProvide.thumbnailUrl;
        SessionManager.imageDownloader.download(imgpath, photoIV);

        // With 3 provides, index 0 hides previous and shows next, index 2 hides next and shows
        // previous, and index 1 shows both. With 1 provide, index 0 is both first and last, so
        // both buttons end up hidden.
        if (provide_index == 0) {
            preBtn.setVisibility(Button.GONE);
            if (provdes.size() > 1) {
                nextBtn.setVisibility(Button.VISIBLE);
            }
        }

        if (provide_index == provdes.size() - 1) {
            nextBtn.setVisibility(Button.GONE);
            if (provide_index > 0) {
                preBtn.setVisibility(Button.VISIBLE);
            }
        }

        if (provide_index > 0 && provide_index < provdes.size() - 1) {
            preBtn.setVisibility(Button.VISIBLE);
            nextBtn.setVisibility(Button.VISIBLE);
        }

    }

    private Handler mHandler = new Handler() {

        // The handler is created during activity construction on the main thread, so these view
        // changes run there.
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case GET_PROVIDES_SUCCESSFULLY:

                getHisProvidesPD.dismiss();
                // An empty list counts as success but shows the no-provides layout and hides both
                // navigation buttons.
                if (provdes.size() > 0) {

                    findViewById(R.id.no_provides_rl).setVisibility(View.GONE);
                    findViewById(R.id.his_provides_rl).setVisibility(View.VISIBLE);

                    showProvideInfo(provide_index);
                } else {

                    // 没有服务
                    findViewById(R.id.no_provides_rl).setVisibility(View.VISIBLE);
                    findViewById(R.id.his_provides_rl).setVisibility(View.GONE);

                    preBtn.setVisibility(View.GONE);
                    nextBtn.setVisibility(View.GONE);
                }
                break;

            case GET_PROVIDES_FAILED:

                getHisProvidesPD.dismiss();
                CustomToast.showMessage(getApplication(), getString(R.string.cannot_get_his_provides));
                // On failure only the no-provides layout is made visible. The provides layout and
                // the buttons keep their layout state.
                findViewById(R.id.no_provides_rl).setVisibility(View.VISIBLE);
                break;
            }
        }
    };

    /**
     * It must be declared after mHandler, because field initializers run in text order and the
     * Messenger needs a non-null handler.
     */
    private Messenger mMessenger = new Messenger(mHandler);

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the MobclickAgent.onPause call in onPause for the analytics session.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
    }
}
