package com.pridato.android.bangongweixiu.client.ui.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.pridato.android.bangongweixiu.R;
import com.pridato.android.bangongweixiu.client.session.SessionManager;
import com.pridato.android.bangongweixiu.client.ui.adapter.MyReplyAdapter;
import com.pridato.android.bangongweixiu.client.ui.adapter.NearbyRequestsAdapter;
import com.pridato.android.bangongweixiu.parcelableBeans.ReplyInfo;
import com.pridato.android.bangongweixiu.parcelableBeans.Request;
import com.pridato.android.bangongweixiu.service.serviceIpc.ICommand;

import java.util.List;

/**
 * "看需求"标签页：附近的求助，可按距离或剩余时间排序，点击后回复。
 * While the list is empty a load takes the first older page and then the newer requests; each
 * return to the tab takes the newer ones, and the footer the next older page.
 */
public class BrowseRequests extends ListActivity {

	private NearbyRequestsAdapter adapter;
	private boolean loading = false;

	private final int GET_REQUESTS_COMPLETED = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.request_list);

		// 底部：点击加载更早的求助
		View footer = getLayoutInflater().inflate(R.layout.tap_to_refresh_footer, getListView(), false);
		footer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getRequests(true, false);
			}
		});
		getListView().addFooterView(footer, null, false);
		adapter = new NearbyRequestsAdapter(this);
		setListAdapter(adapter);
		getListView().setEmptyView(findViewById(R.id.empty_request));

		findViewById(R.id.sort_requests_iv).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(BrowseRequests.this).setTitle(R.string.select_sortion)
						.setItems(R.array.sortion, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 0：按距离，1：按剩余时间
								if (which == 0) {
									NearbyRequestsAdapter.sortWithDistance();
								} else {
									NearbyRequestsAdapter.sortWithTimeLeft();
								}
								adapter.notifyDataSetChanged();
							}
						}).show();
			}
		});
		findViewById(R.id.empty_request_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getRequests(true, true);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		getRequests(adapter.getCount() == 0, true);
	}

	private void getRequests(final boolean previous, final boolean latest) {
		if (loading) {
			return;
		}
		loading = true;
		findViewById(R.id.empty_request_progressbar).setVisibility(View.VISIBLE);
		findViewById(R.id.request_failed).setVisibility(View.GONE);
		findViewById(R.id.empty_request_button).setVisibility(View.GONE);
		new Thread() {
			@Override
			public void run() {
				try {
					ICommand cmdService = SessionManager.getInstance().getCmdService();
					double lat = SessionManager.current_latitude_d;
					double lng = SessionManager.current_longitude_d;
					Message msg = new Message();
					msg.what = GET_REQUESTS_COMPLETED;
					msg.obj = new Object[] {
							previous ? cmdService.getPreviousRequests(NearbyRequestsAdapter.PAGE_NUM, lat, lng) : null,
							latest ? cmdService.getLatestRequests(lat, lng) : null };
					mHandler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private Handler mHandler = new Handler() {

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == GET_REQUESTS_COMPLETED) {
				Object[] requests = (Object[]) msg.obj;
				NearbyRequestsAdapter.addNearbyPreviousRequests((List<Request>) requests[0]);
				NearbyRequestsAdapter.addLatestRequests((List<Request>) requests[1]);
				adapter.notifyDataSetChanged();
				loading = false;
				// 仍然没有求助时显示刷新按钮，什么都没取到时显示失败提示
				findViewById(R.id.empty_request_progressbar).setVisibility(View.GONE);
				findViewById(R.id.request_failed).setVisibility(requests[0] == null && requests[1] == null ? View.VISIBLE : View.GONE);
				findViewById(R.id.empty_request_button).setVisibility(View.VISIBLE);
			}
		}
	};

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Request request = NearbyRequestsAdapter.getRequest(position);
		String name = request.nickname;
		if (name == null || name.length() == 0) {
			name = getString(R.string.default_name);
		}
		// 已回复过的求助继续原来的聊天，否则用临时的replyinfo，发出第一条消息时创建回复
		int replyId = MyReplyAdapter.isReplyExisted(request.id);
		ReplyInfo replyInfo = new ReplyInfo(replyId == -1 ? SecondLevelChat.TMP_REPLY_ID : replyId, request.userid,
				request.imgurl, name, request.name, request.description, request.pay, request.timeleft,
				request.finishState, request.id);
		if (replyId == -1) {
			SecondLevelChat.setTmpReplyInfo(replyInfo);
		} else {
			SecondLevelChat.addReplyInfo(replyInfo);
		}
		startActivity(new Intent(this, SecondLevelChat.class));
	}
}
