/*
 * getRequests starts a worker thread that fetches from the CmdService into two fields and then
 * posts GET_REQUESTS_COMPLETED through mMessenger. mHandler handles that message on the main
 * thread. It merges both lists into NearbyRequestsAdapter's static data, resets the footer and
 * lets showEmptyRequest choose between the list and the empty box. The loading flag allows one
 * fetch at a time, and the list's count decides which pages are fetched.
 */
package com.pridato.android.bailin.client.ui.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.pridato.android.bailin.R;
import com.pridato.android.bailin.client.session.SessionManager;
import com.pridato.android.bailin.client.ui.adapter.MyReplyAdapter;
import com.pridato.android.bailin.client.ui.adapter.NearbyRequestsAdapter;
import com.pridato.android.bailin.parcelableBeans.ReplyInfo;
import com.pridato.android.bailin.parcelableBeans.Request;

import java.util.List;

/**
 * 看需求: the requests near the user, newest on top; the footer brings the next older page, the
 * sort button orders them by distance or time left, and a tap opens the chat to reply.
 */
public class BrowseRequests extends ListActivity {
	private static final String TAG = BrowseRequests.class.getSimpleName();

	private final int GET_REQUESTS_COMPLETED = 0;

	private NearbyRequestsAdapter adapter;
	private View emptyRequestLL;
	private View footer;
	private TextView footerText;

	/**
	 * Set when a fetch starts and cleared only by the completed message; calls made in between
	 * return at once.
	 */
	private boolean loading = false;
	/**
	 * Written by the worker thread and read by the handler once the message arrives; null means
	 * that page was not fetched or nothing came.
	 */
	private List<Request> previousRequests;
	private List<Request> latestRequests;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_REQUESTS_COMPLETED:
				loading = false;
				// Older requests are merged before the newest ones, and then the adapter is
				// refreshed once for both.
				NearbyRequestsAdapter.addNearbyPreviousRequests(previousRequests);
				NearbyRequestsAdapter.addLatestRequests(latestRequests);
				adapter.notifyDataSetChanged();
				footerText.setText(R.string.pull_to_refresh_tap_label);
				footer.findViewById(R.id.tap_to_refresh_progress).setVisibility(View.GONE);
				// The failure text appears only when both lists are null; empty lists leave it
				// hidden.
				showEmptyRequest(previousRequests == null && latestRequests == null);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Wraps mHandler, so the worker thread's send is handled on the main thread where the views
	 * can be touched.
	 */
	private Messenger mMessenger = new Messenger(mHandler);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.request_list);

		emptyRequestLL = findViewById(R.id.empty_request);
		// Inflated with the list as parent but not attached, so the footer takes the list's layout
		// parameters before addFooterView adds it.
		footer = getLayoutInflater().inflate(R.layout.tap_to_refresh_footer, getListView(), false);
		footerText = (TextView) footer.findViewById(R.id.tap_to_refresh_text);
		footer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getRequests(true);
			}
		});
		getListView().addFooterView(footer);
		adapter = new NearbyRequestsAdapter(this);
		setListAdapter(adapter);

		findViewById(R.id.sort_requests_iv).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(BrowseRequests.this).setTitle(R.string.select_sortion)
						.setItems(R.array.sortion, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// 0: 按距离, 1: 按剩余时间
								if (which == 0) {
									NearbyRequestsAdapter.sortWithDistance();
								} else {
									NearbyRequestsAdapter.sortWithTimeLeft();
								}
								adapter.notifyDataSetChanged();
							}
						}).create().show();
			}
		});

		findViewById(R.id.empty_request_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getRequests(false);
			}
		});

		// The adapter is empty here, so this first call fetches both the first older page and the
		// newest requests.
		getRequests(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// 回到这个标签时取最新的
		if (adapter.getCount() > 0) {
			getRequests(false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * older: the next older page. Otherwise the newest since the last time, and the first page too
	 * while the list is empty.
	 */
	private void getRequests(final boolean older) {
		if (loading) {
			return;
		}
		loading = true;
		// Taken from the count at call time, before the thread starts, so items merged later do
		// not change which pages this fetch asks for.
		final boolean firstPage = adapter.getCount() == 0;
		if (older) {
			footerText.setText(R.string.pull_to_refresh_refreshing_label);
			footer.findViewById(R.id.tap_to_refresh_progress).setVisibility(View.VISIBLE);
		}
		// An empty list gives way to the box with its spinner; the failure text and the button
		// stay hidden until the fetch ends.
		if (firstPage) {
			getListView().setVisibility(View.GONE);
			emptyRequestLL.setVisibility(View.VISIBLE);
			findViewById(R.id.empty_request_progressbar).setVisibility(View.VISIBLE);
			findViewById(R.id.request_failed).setVisibility(View.GONE);
			findViewById(R.id.empty_request_button).setVisibility(View.GONE);
		}
		new Thread() {
			public void run() {
				try {
					// Both lists are cleared first, so a page from an earlier fetch is never
					// merged twice.
					previousRequests = null;
					latestRequests = null;
					// A footer tap (older) fetches only the previous page. A first load fetches
					// both pages. A refresh with items already shown fetches only the latest, so
					// previousRequests stays null.
					if (older || firstPage) {
						previousRequests = SessionManager.getInstance().getCmdService().getPreviousRequests(
								NearbyRequestsAdapter.PAGE_NUM, SessionManager.current_latitude_d,
								SessionManager.current_longitude_d);
					}
					if (!older) {
						latestRequests = SessionManager.getInstance().getCmdService().getLatestRequests(
								SessionManager.current_latitude_d, SessionManager.current_longitude_d);
					}
					Message msg = new Message();
					msg.what = GET_REQUESTS_COMPLETED;
					mMessenger.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * With no request the box takes the list's place with the refresh button, and the failure text
	 * when nothing came.
	 */
	private void showEmptyRequest(boolean failed) {
		// The list shows only when it has items, and in that case the empty box is hidden whatever
		// happened.
		getListView().setVisibility(adapter.getCount() > 0 ? View.VISIBLE : View.GONE);
		if (adapter.getCount() > 0) {
			emptyRequestLL.setVisibility(View.GONE);
			return;
		}
		emptyRequestLL.setVisibility(View.VISIBLE);
		findViewById(R.id.empty_request_progressbar).setVisibility(View.GONE);
		findViewById(R.id.request_failed).setVisibility(failed ? View.VISIBLE : View.GONE);
		findViewById(R.id.empty_request_button).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Request request = NearbyRequestsAdapter.getRequest(position);
		// The request is buffered here, so that MyBailin's openReply can later find it by id
		// without asking the server.
		MyReplyAdapter.addRequestToBuff(request);
		String username = request.nickname;
		if (username == null || username.length() == 0) {
			username = getString(R.string.default_name);
		}
		// 还没有回复过: a temporary reply, which the first message turns into a real one
		int replyId = MyReplyAdapter.isReplyExisted(request.id);
		ReplyInfo replyInfo = new ReplyInfo(replyId == -1 ? SecondLevelChat.TMP_REPLY_ID : replyId, request.userid,
				request.imgurl, username, request.name, request.description, request.pay, request.timeleft,
				request.finishState, request.id);
		if (replyId == -1) {
			SecondLevelChat.setTmpReplyInfo(replyInfo);
		} else {
			SecondLevelChat.addReplyInfo(replyInfo);
		}
		startActivity(new Intent(this, SecondLevelChat.class));
	}

	/**
	 * Back goes to the home screen, as in the other tabs.
	 */
	@Override
	public void onBackPressed() {
		// The activity is not finished, so the tab keeps its list when the app comes back.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
