/*
 * Drives a two-page form for posting a request. The first page collects a request name, either
 * typed or picked from first- and second-level tags read from a raw JSON resource. The second page
 * collects a description, an expiry choice and, for consult requests, a send-to-others flag.
 * Buttons, horizontal swipes on the ViewFlipper and the back key move between pages through
 * goToNext and goToPrevious, with VIEW_ID tracking the page. Submitting hands the fields to
 * ConfirmPost for a result; a successful result records the post for duplicate checks, resets the
 * form and offers a Weibo share. Sharing uses an OAuth token from SharedPreferences or from a
 * browser callback handled in onStart, runs on a background thread and reports back through a
 * Messenger to a main-thread Handler.
 */
package com.pridato.android.bailin.client.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.mobclick.android.MobclickAgent;
import com.pridato.android.bailin.R;
import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.client.ui.components.Config;
import com.pridato.android.bailin.client.ui.components.CustomToast;
import com.pridato.android.bailin.client.ui.components.OAuthConstant;
import com.pridato.android.bailin.client.ui.components.Util;
import com.pridato.android.bailin.client.ui.view.FlipperAnimation;
import com.pridato.android.bailin.client.ui.view.MyViewGroup;
import com.pridato.android.bailin.client.ui.view.WeiboDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import weibo4android.Weibo;
import weibo4android.WeiboException;
import weibo4android.http.AccessToken;
import weibo4android.http.RequestToken;

/**
 * 发布需求
 */
public class PostRequest extends Activity implements View.OnTouchListener {

  /**
   * Values of type: CONSULT for the sixth, consult tag and COMMONREQUEST otherwise. type decides
   * whether the send-to-others checkbox appears and is passed to ConfirmPost.
   */
  public static final int COMMONREQUEST = 0;
  public static final int CONSULT = 1;

  private static final String TAG = PostRequest.class.getSimpleName();

  private ViewFlipper mFlipper;
  private EditText mRequestName;
  private EditText mRequestDescription;
  private Button btnNext;
  private Button btnLast;

  private Button btnSubmitDirectly;

  private Button firstbtn; // 第一层标签的第一个按钮
  private Button secondbtn; // 第一层标签的第二个按钮
  private Button thirdbtn; // 第一层标签的第三个按钮
  private Button forthbtn; // 第一层标签的第四个按钮
  private Button fifthbtn; // 第一层标签的第五个按钮
  private Button consultbtn; // 第一层标签的第六个按钮 -- 咨询

  private String currentLocationStr;
  private TextView addressTV;
  private MyViewGroup tagsViewGroup;

  private JSONObject tagsObject;
  private JSONArray firstLevelTags;
  private ImageView inputhint;
  private ImageView blockhint;
  private ImageView hintbg;
  private ImageView timehint;
  private ImageView hintbg2;

  private View firstview;
  private View secondview;
  private Animation shakeAnimation;

  private CheckBox sendtoothers;

  /**
   * Time of the last successful post in milliseconds. It is 0 until then, so the first submit
   * always passes the duplicate check.
   */
  private long lastPostRequestTime = 0;
  /**
   * 5 * 60 * 1000 = 300000 ms, the window in which an identical name and description are refused.
   */
  private long FIVE_MINUTES = 5 * 60 * 1000;

  /**
   * Page shown by the flipper: 1 for the name page, 2 for the description page. onTouch uses it to
   * decide which swipe direction applies.
   */
  private int VIEW_ID = 1;

  /**
   * Static so WeiboShareThread can read them. reqName is set in goToNext and reqDescription on
   * submit, and both feed the Weibo status text.
   */
  static String reqName;
  static String reqDescription;
  /**
   * Name and description of the last successful post, compared case-insensitively on submit.
   */
  private String lastReqName;
  private String lastReqDescription;

  /**
   * Indexes both the expiry label array and exptimeHours, so the two resource arrays must line up
   * by index. 7 is the preselected item.
   */
  private int mLastSelectedItemId = 7;
  private int[] exptimeHours;
  private Button btnSetExptime;

  private int type;
  /**
   * Mirrors the checkbox and is passed to ConfirmPost as the show extra.
   */
  private boolean show;

  /**
   * Hint texts indexed like the first-level tags, 0 to 5, with index 5 for the consult tag.
   */
  private String[] tag_descriptions; // 标签描述

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.post_request);
    // Makes this activity reachable through SessionManager until onDestroy clears it.
    SessionManager.getInstance().setPostRequestActivity(this);
    type = COMMONREQUEST;

    System.setProperty("weibo4j.oauth.consumerKey",
                       "YOUR_CONSUMER_KEY");
    System.setProperty("weibo4j.oauth.consumerSecret",
                       "YOUR_CONSUMER_SECRET");

    currentLocationStr = getResources().getString(R.string.current_address);
    exptimeHours = getResources().getIntArray(R.array.expired_items_in_hour);

    mFlipper = (ViewFlipper)findViewById(R.id.flipper);
    // Swipes on the flipper are handled by onTouch.
    mFlipper.setOnTouchListener(this);

    firstview = (FrameLayout)findViewById(R.id.post_framelayout1);
    secondview = (FrameLayout)findViewById(R.id.post_framelayout2);

    shakeAnimation = AnimationUtils.loadAnimation(getApplication(),
                                                  R.anim.shake);

    btnSubmitDirectly = (Button)findViewById(R.id.post_request_directly);
    btnSetExptime = (Button)findViewById(R.id.btn_set_expired);

    btnNext = (Button)findViewById(R.id.post_request_next);
    btnNext.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        goToNext();
      }
    });

    btnLast = (Button)findViewById(R.id.post_request_back);
    btnLast.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        goToPrevious();
      }
    });

    mRequestName = (EditText)findViewById(R.id.edit_request_name);
    mRequestDescription = (EditText)findViewById(R.id.edit_request_description);

    addressTV = (TextView)findViewById(R.id.current_address);
    addressTV.setText(currentLocationStr + SessionManager.current_address);

    // The tag tree comes from a raw JSON resource. Its first_tag array holds objects with name, r,
    // g, b and a second_tag array of named objects.
    InputStream inputStream = getResources()
                                  .openRawResource(R.raw.request_tags);
    String jsonStr = streamToString(inputStream);

    try {
      tagsObject = new JSONObject(jsonStr);
      firstLevelTags = tagsObject.getJSONArray("first_tag");
    } catch (JSONException e2) {
      e2.printStackTrace();
    }

    hintbg = (ImageView)findViewById(R.id.hint_bg_view);
    blockhint = (ImageView)findViewById(R.id.block_hint);
    inputhint = (ImageView)findViewById(R.id.input_hint);

    hintbg2 = (ImageView)findViewById(R.id.hint_bg_view2);
    timehint = (ImageView)findViewById(R.id.time_hint);

    firstbtn = (Button)findViewById(R.id.learn_drive_btn);
    secondbtn = (Button)findViewById(R.id.teach_btn);
    forthbtn = (Button)findViewById(R.id.job_btn);
    thirdbtn = (Button)findViewById(R.id.other_btn);
    fifthbtn = (Button)findViewById(R.id.rent_btn);
    consultbtn = (Button)findViewById(R.id.consult_btn);

    // Buttons map to JSON order, not field names: thirdbtn takes index 2 and forthbtn index 3. If
    // one lookup throws, the buttons after it get no listener.
    try {
      firstbtn.setOnClickListener(new FirstLevelTagClickListener(firstLevelTags.getJSONObject(0).getString("name"),
                                                                 0));
      secondbtn.setOnClickListener(new FirstLevelTagClickListener(firstLevelTags.getJSONObject(1).getString("name"),
                                                                  1));
      thirdbtn.setOnClickListener(new FirstLevelTagClickListener(firstLevelTags.getJSONObject(2).getString("name"),
                                                                 2));
      forthbtn.setOnClickListener(new FirstLevelTagClickListener(firstLevelTags.getJSONObject(3).getString("name"),
                                                                 3));
      fifthbtn.setOnClickListener(new FirstLevelTagClickListener(firstLevelTags.getJSONObject(4).getString("name"),
                                                                 4));
      consultbtn.setOnClickListener(new FirstLevelTagClickListener(firstLevelTags.getJSONObject(5).getString("name"),
                                                                   5));
    } catch (JSONException e1) {
    }

    sendtoothers = (CheckBox)findViewById(R.id.post_checkbox);
    sendtoothers.setText(getString(R.string.send_to_others));
    // Registered before setChecked(true) so the listener can record the initial checked state in
    // show.
    sendtoothers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        show = isChecked;
      }
    });
    sendtoothers.setChecked(true);

    tagsViewGroup = (MyViewGroup)findViewById(R.id.tags);

    btnSubmitDirectly.setOnClickListener(mSubmitListener);

    btnSetExptime.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The chosen position goes to mLastSelectedItemId and is only used on submit, as an index
        // into exptimeHours.
        Dialog dialog = new AlertDialog.Builder(PostRequest.this).setTitle(R.string.select_expired_time)
                                                                 .setItems(R.array.select_expired_items,
                                                                           new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int which) {
              String[] items = getResources().getStringArray(R.array.select_expired_items);
              btnSetExptime.setText(items[which]);
              mLastSelectedItemId = which;
            }
          }).create();
        dialog.show();
      }
    });

    String[] exptimeItems = getResources().getStringArray(
        R.array.select_expired_items);
    // Shows the preselected expiry label before any choice is made.
    btnSetExptime.setText(exptimeItems[mLastSelectedItemId]);

    // Only a warning; the form stays usable without a network.
    if (!Util.isNetworkEnabled(getApplication())) {
      CustomToast.showMessage(getApplication(),
                              getString(R.string.network_not_enabled));
    }

    tag_descriptions = new String[6];

    tag_descriptions[0] = getString(R.string.first_description); // 第一个标签即学车类
    tag_descriptions[1] = getString(R.string.second_description);
    tag_descriptions[2] = getString(R.string.third_description);
    tag_descriptions[3] = getString(R.string.forth_description);
    tag_descriptions[4] = getString(R.string.fifth_description);
    tag_descriptions[5] = getString(R.string.consult_friend); // 第六个标签即咨询类

    // First-run hints work in steps. The input hint shows first, with the block hint hidden and
    // every tag button, the name field and Next disabled. Tapping the input hint swaps to the
    // block hint, and tapping that re-enables the controls. Each step clears its SessionManager
    // flag and persists false through Config.
    if (SessionManager.showinputhint) {
      blockhint.setVisibility(View.GONE);

      firstbtn.setClickable(false);
      secondbtn.setClickable(false);
      forthbtn.setClickable(false);
      thirdbtn.setClickable(false);
      fifthbtn.setClickable(false);
      consultbtn.setClickable(false);
      mRequestName.setEnabled(false);
      btnNext.setClickable(false);

      inputhint.setClickable(true);
      blockhint.setClickable(true);

      inputhint.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          inputhint.setVisibility(View.GONE);
          blockhint.setVisibility(View.VISIBLE);
          SessionManager.showinputhint = false;
          Config.getmInstance().PBool("ShowInputHint", false);
        }
      });

      blockhint.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          blockhint.setVisibility(View.GONE);
          hintbg.setVisibility(View.GONE);

          firstbtn.setClickable(true);
          secondbtn.setClickable(true);
          forthbtn.setClickable(true);
          thirdbtn.setClickable(true);
          fifthbtn.setClickable(true);
          consultbtn.setClickable(true);
          btnNext.setClickable(true);
          mRequestName.setEnabled(true);
          SessionManager.showblockhint = false;
          Config.getmInstance().PBool("ShowBlockHint", false);
        }
      });
    } else {
      inputhint.setVisibility(View.GONE);
      blockhint.setVisibility(View.GONE);
      hintbg.setVisibility(View.GONE);
    }

    // On the second page, the description field, submit, expiry and Back stay disabled until the
    // time hint is tapped. The tap hides the hint and persists ShowTimeHint as false.
    if (SessionManager.showtimehint) {
      mRequestDescription.setEnabled(false);
      btnSubmitDirectly.setClickable(false);
      btnSetExptime.setClickable(false);
      btnLast.setClickable(false);

      timehint.setClickable(true);

      timehint.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          mRequestDescription.setEnabled(true);
          btnSubmitDirectly.setClickable(true);
          btnSetExptime.setClickable(true);
          btnLast.setClickable(true);
          timehint.setVisibility(View.GONE);
          hintbg2.setVisibility(View.GONE);
          SessionManager.showtimehint = false;
          Config.getmInstance().PBool("ShowTimeHint", false);
        }
      });
    } else {
      timehint.setVisibility(View.GONE);
      hintbg2.setVisibility(View.GONE);
    }

  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.e(TAG, "onResume");
    // MobclickAgent resume and pause calls are paired across onResume and onPause.
    MobclickAgent.onResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    MobclickAgent.onPause(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Clears the registration made in onCreate.
    SessionManager.getInstance().resetPostRequestActivity();
  }

  /**
   * Back steps out in layers: from the description page to the name page, then from second-level
   * tags to the first-level buttons (fifthbtn being GONE marks that state). Otherwise it starts
   * the home screen with request code 10 instead of finishing.
   */
  @Override
  public void onBackPressed() {
    Log.e(TAG, "onBackPressed");
    if (mFlipper.getCurrentView() == secondview) {
      goToPrevious();
    }
    else if (mFlipper.getCurrentView() == firstview
             && fifthbtn.getVisibility() == View.GONE) {
      showFirstLevelTag();
    } else {
      final Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_HOME);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivityForResult(intent, 10);
    }

  }

  private View.OnClickListener mSubmitListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // reqName is not read here; it still holds what goToNext stored when the name page was left.
      reqDescription = mRequestDescription.getText().toString();

      long currentTime = System.currentTimeMillis();

      // Refuses a repeat of the last successful post within five minutes. Example: a post at t=0
      // and an identical resubmit at t=120000 gives 120000 < 300000, so a toast shows and nothing
      // is sent. Any difference in name or description, ignoring case, lets it through.
      if ((currentTime - lastPostRequestTime) < FIVE_MINUTES && reqName.equalsIgnoreCase(lastReqName)
          && reqDescription.equalsIgnoreCase(lastReqDescription)) {
        CustomToast.showMessage(getApplication(),
                                getString(R.string.same_request_no_allowed));
        return;
      }

      Intent intent = new Intent(getApplication(), ConfirmPost.class);
      intent.putExtra("requestname", reqName);
      intent.putExtra("requestcontent", reqDescription);
      // Sends the hour count for the chosen item, not its label.
      intent.putExtra("requestime", exptimeHours[mLastSelectedItemId]);
      intent.putExtra("type", type);
      intent.putExtra("show", show);
      // Request code 11 is handled in onActivityResult. Result 5 means success and result 1
      // carries an "ErrorNo" extra.
      startActivityForResult(intent, ConfirmPost.FLAG);
    }
  };

  /**
   * Refreshes the address line from SessionManager.current_address and hides it when no address
   * was found.
   */
  public void updateAddress(boolean addressFound) {
    Log.e(TAG, "updateAddress");
    addressTV.setText(currentLocationStr + SessionManager.current_address);
    if (!addressFound) {
      addressTV.setVisibility(View.GONE);
    }
    else {
      addressTV.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Returns to the name page and resets the description hint. It brings back the first-level
   * buttons and empties the second-level tag group; type is left as it was.
   */
  private void goToPrevious() {

    if (!Util.isNetworkEnabled(getApplication())) {
      CustomToast.showMessage(getApplication(),
                              getString(R.string.network_not_enabled));
    }

    mRequestName.requestFocus();
    mFlipper.setInAnimation(FlipperAnimation.inFromLeftAnimation());
    mFlipper.setOutAnimation(FlipperAnimation.outToRightAnimation());
    mFlipper.showPrevious();

    VIEW_ID = 1;

    mRequestDescription.setHint(getString(R.string.detail_desc));

    firstbtn.setVisibility(View.VISIBLE);
    secondbtn.setVisibility(View.VISIBLE);
    forthbtn.setVisibility(View.VISIBLE);
    thirdbtn.setVisibility(View.VISIBLE);
    fifthbtn.setVisibility(View.VISIBLE);
    consultbtn.setVisibility(View.VISIBLE);

    tagsViewGroup.setVisibility(View.GONE);
    tagsViewGroup.removeAllViews();

  }

  /**
   * Validates the name before moving to the description page. A blank name after trimming shakes
   * the field. One longer than Util.REQNAMELENGTH, counted untrimmed, also shows a toast. Only a
   * valid name flips the page and sets VIEW_ID to 2.
   */
  private void goToNext() {

    if (!Util.isNetworkEnabled(getApplication())) {
      CustomToast.showMessage(getApplication(),
                              getString(R.string.network_not_enabled));
    }

    reqName = mRequestName.getText().toString();
    if (reqName.trim().length() == 0) {
      shake();
      mRequestName.requestFocus();
    }
    else if (reqName.length() > Util.REQNAMELENGTH) {
      shake();
      mRequestName.requestFocus();
      CustomToast.showMessage(getApplication(),
                              getString(R.string.reqname_is_too_long));
    }
    else {
      // The send-to-others checkbox applies only to consult requests.
      if (type == COMMONREQUEST) {
        sendtoothers.setVisibility(View.GONE);
      } else {
        sendtoothers.setVisibility(View.VISIBLE);
      }
      mRequestDescription.requestFocus();
      mFlipper.setInAnimation(FlipperAnimation.inFromRightAnimation());
      mFlipper.setOutAnimation(FlipperAnimation.outToLeftAnimation());
      mFlipper.showNext();
      mRequestDescription.requestFocus();

      VIEW_ID = 2;
    }

  }

  private void shake() {
    mRequestName.startAnimation(shakeAnimation);
  }

  /**
   * Reads the stream line by line with the platform default charset, ends every line with a
   * newline and closes the stream. On an IOException it returns the text read so far.
   */
  private String streamToString(InputStream inputStream) {
    InputStreamReader isr = null;
    try {
      isr = new InputStreamReader(inputStream);
    } catch (Exception e) {
      e.printStackTrace();
    }

    BufferedReader bufferedReader = new BufferedReader(isr);

    String temp = "";
    StringBuffer sb = new StringBuffer("");

    try {
      while ((temp = bufferedReader.readLine()) != null) {
        sb.append(temp);
        sb.append("\n");
      }
      inputStream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return sb.toString();
  }

  /**
   * 展示第一层标签
   */
  private void showFirstLevelTag() {
    // Undoes what addSecondLevelTag and addBackButton did, so the next first-level click rebuilds
    // the tag group from scratch.
    firstbtn.setVisibility(View.VISIBLE);
    secondbtn.setVisibility(View.VISIBLE);
    forthbtn.setVisibility(View.VISIBLE);
    thirdbtn.setVisibility(View.VISIBLE);
    fifthbtn.setVisibility(View.VISIBLE);
    consultbtn.setVisibility(View.VISIBLE);

    tagsViewGroup.setVisibility(View.GONE);
    tagsViewGroup.removeAllViews();
  }

  /**
   * 第一层标签按钮点击监听事件
   */
  private class FirstLevelTagClickListener implements View.OnClickListener {
    String firstLevelTagName;
    int index;

    FirstLevelTagClickListener(String name, int i) {
      firstLevelTagName = name;
      index = i;
    }

    /**
     * The sixth tag sets type to CONSULT and opens its second-level tags. Any other sets
     * COMMONREQUEST and, unless its name equals the literal below, copies its name into the name
     * field with a hint built from tag_descriptions.
     */
    public void onClick(View v) {

      // 第六个标签即咨询类
      if (index == 5) {
        type = CONSULT;
        mRequestDescription.setHint(tag_descriptions[index]);
        showSecondLevelTags(firstLevelTagName);
      }
      else {
        type = COMMONREQUEST;
        // A tag with this name opens second-level tags instead of filling the name field.
        if (firstLevelTagName.equals("其他")) {
          showSecondLevelTags(firstLevelTagName);
          mRequestDescription.setHint(getString(R.string.detail_desc));
        }
        else {
          mRequestName.setText(firstLevelTagName);
          mRequestDescription.setHint("输入需求详情，如："
                                      + tag_descriptions[index]);
        }
      }

    }
  }

  /**
   * 展示第二层标签
   * 
   * @param firstLevelTagName 第一层标签名
   */
  private void showSecondLevelTags(String firstLevelTagName) {
    // Finds the first-level entry by case-insensitive name, adds one coloured view per second_tag
    // entry and then a back button. With an empty second_tag array only the back button is added,
    // and the first-level buttons stay visible because addSecondLevelTag does the hiding. A JSON
    // error moves on through goToNext, which still validates the name.
    int size = firstLevelTags.length();
    for (int i = 0; i < size; i++) {
      try {
        JSONObject ob = firstLevelTags.getJSONObject(i);
        String name = ob.getString("name");
        if (name.equalsIgnoreCase(firstLevelTagName)) {

          int r = 0, g = 0, b = 0;

          JSONArray secondLevelArray = ob.getJSONArray("second_tag");

          int num = secondLevelArray.length();
          for (int j = 0; j < num; j++) {
            JSONObject secondLevelObj = secondLevelArray.getJSONObject(j);
            String secondLevelName = secondLevelObj.getString("name");
            // Colour comes from the parent entry, so all its second-level tags share it.
            r = ob.getInt("r");
            g = ob.getInt("g");
            b = ob.getInt("b");
            addSecondLevelTag(secondLevelName, r, g, b);
          }
          addBackButton();
          break;
        }
      } catch (JSONException e) {
        goToNext();
        e.printStackTrace();
        break;
      }
    }
  }

  /**
   * Each tag is white with text in the tag colour. Every call also hides the six first-level
   * buttons and shows the tag group, so both sets never show together.
   */
  private void addSecondLevelTag(String secondLevelTagName, int r, int g, int b) {

    TextView textView = new TextView(getApplication());
    int bg_color = Color.rgb(r, g, b);
    textView.setBackgroundColor(Color.WHITE);
    textView.setTextColor(bg_color);
    textView.setTextSize(20);

    textView.setText(secondLevelTagName);
    // The tag with exactly this text gets no listener and acts only as a label.
    if (!secondLevelTagName.equals("请在框内输入您的需求"))
      textView.setOnClickListener(new SecondLevelTagClickListener(secondLevelTagName));

    tagsViewGroup.addView(textView);

    firstbtn.setVisibility(View.GONE);
    secondbtn.setVisibility(View.GONE);
    forthbtn.setVisibility(View.GONE);
    thirdbtn.setVisibility(View.GONE);
    fifthbtn.setVisibility(View.GONE);
    consultbtn.setVisibility(View.GONE);

    tagsViewGroup.setVisibility(View.VISIBLE);
  }

  private class SecondLevelTagClickListener implements
      android.view.View.OnClickListener {
    String secondLevelTagName;

    SecondLevelTagClickListener(String name) {
      secondLevelTagName = name;
    }

    public void onClick(View v) {
      // Names containing this substring do nothing when clicked. Others fill the name field and
      // advance with the same checks as Next.
      if (secondLevelTagName.contains("框内")) {
        return;
      }
      mRequestName.setText(secondLevelTagName);
      goToNext();
    }
  }

  /**
   * Added last so it follows the second-level tags. 34 and 70 are pixel sizes for setHeight and
   * setWidth.
   */
  private void addBackButton() {

    Button back_btn = new Button(getApplication());
    back_btn.setHeight(34);
    back_btn.setWidth(70);
    back_btn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        showFirstLevelTag();
      }
    });
    back_btn.setBackgroundResource(R.drawable.back_first_btn);
    tagsViewGroup.addView(back_btn);
  }

  /**
   * X of the last ACTION_DOWN on the flipper, compared on ACTION_UP.
   */
  private int position_x;

  public boolean onTouch(View v, MotionEvent event) {

    int action = event.getAction();

    if (action == MotionEvent.ACTION_DOWN) {
      position_x = (int)event.getX();
    }
    else if (action == MotionEvent.ACTION_UP) {
      // A leftward swipe of more than 100 px on the name page advances: down at x=300, up at x=150
      // gives 150 > 100. A rightward swipe of the same size on the description page goes back.
      if ((position_x - event.getX()) > 100 && VIEW_ID == 1) {
        goToNext();
      }
      else if ((event.getX() - position_x) > 100 && VIEW_ID == 2) {
        goToPrevious();
      }
    }
    // Consumes every touch on the flipper.
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    Log.e(TAG, " " + requestCode + " " + resultCode);

    // Result of the home-screen launch made in onBackPressed.
    if (requestCode == 10 && resultCode == 2) {
      goToPrevious();
    }

    if (requestCode == ConfirmPost.FLAG) {
      switch (resultCode) {
        case ConfirmPost.POST_REQUEST_SUCCESSFULLY:
          type = COMMONREQUEST;
          // Records this post for the duplicate check, clears the name and returns to the name
          // page before offering the share dialog.
          lastPostRequestTime = System.currentTimeMillis();
          lastReqName = reqName;
          lastReqDescription = reqDescription;
          mRequestName.setText("");
          goToPrevious();
          succeedPosting();
          break;
        // An absent "ErrorNo" extra defaults to 0 before the message lookup.
        case ConfirmPost.POST_REQUEST_FAILED:
          type = COMMONREQUEST;
          CustomToast.showMessage(getApplication(),
                                  SessionManager.errorMessages.getErrMsg(data.getIntExtra("ErrorNo",
                                                                                          0)));
        default:
          break;
      }
    }
  }

  /**
   * Weibo OAuth token and secret, loaded from the WeiBo preferences in onStart or set there from a
   * callback. Empty strings mean none is saved.
   */
  String token;
  private String secret;

  /** Gives {@link WeiboShareThread} the saved Weibo token. */
  static String getShareToken(PostRequest postRequest) {
    return postRequest.token;
  }

  /** Gives {@link WeiboShareThread} the saved Weibo token secret. */
  static String getShareSecret(PostRequest postRequest) {
    return postRequest.secret;
  }

  /** Gives {@link WeiboShareThread} the messenger for share results. */
  static Messenger getMessenger(PostRequest postRequest) {
    return postRequest.mMessenger;
  }

  @Override
  protected void onStart() {
    super.onStart();
    // A data Uri means the activity was opened by the OAuth callback that loginWithWeibo sent the
    // browser to. Its verifier, together with the request token stored then, is exchanged for an
    // access token, which is saved and used to share at once.
    Uri uri = getIntent().getData();
    if (uri != null) {
      try {
        RequestToken reqToken = OAuthConstant.getInstance().getRequestToken();
        AccessToken accessToken = reqToken.getAccessToken(uri.getQueryParameter("oauth_verifier"));
        OAuthConstant.getInstance().setAccessToken(accessToken);

        // Same preferences file and keys as the else branch reads, so later starts skip the login.
        SharedPreferences.Editor sharedata = getSharedPreferences("WeiBo",
                                                                  0).edit();
        sharedata.putString("token", accessToken.getToken());
        sharedata.putString("secret", accessToken.getTokenSecret());
        sharedata.commit();

        token = accessToken.getToken();
        secret = accessToken.getTokenSecret();

        shareOnWeibo();

      } catch (WeiboException e) {
        e.printStackTrace();
      }
    } else {
      SharedPreferences settings = this.getSharedPreferences("WeiBo", 0);
      token = settings.getString("token", "");
      secret = settings.getString("secret", "");
    }
  }

  private WeiboDialog weiboDialog;

  /**
   * Offers sharing after a successful post. With a saved token and secret it shares directly;
   * otherwise it starts the browser login, whose callback returns through onStart.
   */
  private void succeedPosting() {
    weiboDialog = new WeiboDialog(this, R.style.WeiboDialog);
    weiboDialog.show();
    Button share_btn = (Button)weiboDialog.findViewById(R.id.share_btn);
    share_btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        if (!token.equals("") && !secret.equals("")) {
          shareOnWeibo();
        }
        else {
          loginWithWeibo();
        }
        weiboDialog.dismiss();
      }
    });

    Button not_share_btn = (Button)weiboDialog.findViewById(R.id.not_share_btn);
    not_share_btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        weiboDialog.dismiss();
      }
    });

  }

  private void loginWithWeibo() {
    Weibo weibo = OAuthConstant.getInstance().getWeibo();

    try {
      // The callback given here is the Uri that later reaches onStart. The request token is kept
      // in OAuthConstant for that exchange.
      RequestToken reqToken = weibo.getOAuthRequestToken("sina://weibo");
      Uri uri = Uri.parse(reqToken.getAuthenticationURL() + "&from=bailin");

      OAuthConstant.getInstance().setRequestToken(reqToken);
      startActivity(new Intent("android.intent.action.VIEW", uri));
    } catch (WeiboException e) {
      e.printStackTrace();
    }
  }

  /**
   * Message codes for share results; WeiboShareThread sends the same values, 0 and 1.
   */
  private final int SHARE_ON_WEIBO_SUCCESSFULLY = 0;
  private final int SHARE_ON_WEIBO_FAILED = 1;

  /**
   * Created during construction on the main thread, so results sent from worker threads show their
   * toasts there.
   */
  private Handler mHandler = new Handler() {
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case SHARE_ON_WEIBO_SUCCESSFULLY:
          CustomToast.showMessage(getApplication(),
                                  getResources().getString(R.string.share_successfully));
          break;
        case SHARE_ON_WEIBO_FAILED:
          CustomToast.showMessage(getApplication(),
                                  getResources().getString(R.string.share_failed));
          break;

        default:
          break;
      }
    };
  };

  /**
   * Wraps mHandler so share threads can deliver results to it.
   */
  private Messenger mMessenger = new Messenger(mHandler);

  private void shareOnWeibo() {
    Log.e(TAG, "reqName: " + reqName);
    Log.e(TAG, "reqDescrption: " + reqDescription);
    // The network call runs off the main thread and reports only through messages. The status is
    // reqName, a description label, reqDescription, a price label with 0 and a tail string.
    Thread shareThread = new Thread() {
      @Override
      public void run() {
        try {
          Weibo weibo = new Weibo();
          weibo.setToken(token, secret);
          weibo.updateStatus(reqName + getString(R.string.weibo_description)
                             + reqDescription
                             + getString(R.string.weibo_price) + "0"
                             + getString(R.string.weibo_tail));

          Message message = new Message();
          message.what = SHARE_ON_WEIBO_SUCCESSFULLY;
          mMessenger.send(message);
        } catch (WeiboException we) {
          we.printStackTrace();
          mHandler.sendEmptyMessage(SHARE_ON_WEIBO_FAILED);
        } catch (RemoteException e) {
          Message message = new Message();
          message.what = SHARE_ON_WEIBO_FAILED;
          try {
            mMessenger.send(message);
          } catch (RemoteException re) {
            re.printStackTrace();
          }
        }
      }
    };

    shareThread.start();
  }

}
