/*
 * Tracks one pull gesture per touch. ACTION_DOWN records where the finger landed, and each
 * ACTION_MOVE compares the total drag with REFRESH_DISTANCE to switch the header between the pull
 * and release states. ACTION_UP in the release state enters REFRESHING and calls the listener, and
 * REFRESHING lasts until onRefreshComplete. The footer has its own busy flag, cleared by
 * onFooterRefreshComplete. Every touch still reaches ListView, so scrolling works as usual.
 */
package com.pridato.android.bangongweixiu.client.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridato.android.bangongweixiu.R;

/**
 * ListView with one pull-down header (pull down at the top and release: OnRefreshListener) and a
 * tap-for-older footer (OnFooterRefreshListener). The header is row 0 of the list, so adapter
 * positions are list positions minus one. Each listener's work ends with its complete call.
 */
public class PullToRefreshListView extends ListView {

	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	// 下拉超过这个距离（像素）后松开即刷新
	private static final int REFRESH_DISTANCE = 80;

	private OnRefreshListener mOnRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	private TextView mRefreshViewText;
	private ProgressBar mRefreshViewProgress;
	private TextView mFooterText;
	private ProgressBar mFooterProgress;

	/**
	 * Only setRefreshState changes this, so the header's text and spinner stay in step with it.
	 */
	private int mRefreshState = PULL_TO_REFRESH;
	/**
	 * Blocks repeated footer taps while older items load.
	 */
	private boolean mFooterRefreshing = false;
	/**
	 * Set only on ACTION_DOWN, so the move test measures the whole drag, not the last step.
	 */
	private float mLastMotionY;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);

		View refreshView = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		mRefreshViewText = (TextView) refreshView.findViewById(R.id.pull_to_refresh_text);
		mRefreshViewProgress = (ProgressBar) refreshView.findViewById(R.id.pull_to_refresh_progress);
		// Not selectable, so a tap on the header does not count as a list item click.
		addHeaderView(refreshView, null, false);

		View footerView = inflater.inflate(R.layout.tap_to_refresh_footer, this, false);
		mFooterText = (TextView) footerView.findViewById(R.id.tap_to_refresh_text);
		mFooterProgress = (ProgressBar) footerView.findViewById(R.id.tap_to_refresh_progress);
		footerView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap with no listener set, or while loading, does nothing.
				if (!mFooterRefreshing && mOnFooterRefreshListener != null) {
					mFooterRefreshing = true;
					mFooterProgress.setVisibility(View.VISIBLE);
					mFooterText.setText(R.string.pull_to_refresh_refreshing_label);
					mOnFooterRefreshListener.onRefresh();
				}
			}
		});
		addFooterView(footerView, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	public void setmOnFooterRefreshListener(OnFooterRefreshListener onFooterRefreshListener) {
		mOnFooterRefreshListener = onFooterRefreshListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// 只有列表在顶部时下拉才算
			if (mRefreshState != REFRESHING && getFirstVisiblePosition() == 0) {
				setRefreshState(event.getY() - mLastMotionY > REFRESH_DISTANCE ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
			}
			break;
		case MotionEvent.ACTION_UP:
			// Releasing below the threshold leaves the pull state and starts nothing.
			if (mRefreshState == RELEASE_TO_REFRESH) {
				setRefreshState(REFRESHING);
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh();
				}
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	private void setRefreshState(int state) {
		mRefreshState = state;
		mRefreshViewProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		if (state == PULL_TO_REFRESH) {
			mRefreshViewText.setText(R.string.pull_to_refresh_pull_label);
		} else if (state == RELEASE_TO_REFRESH) {
			mRefreshViewText.setText(R.string.pull_to_refresh_release_label);
		} else {
			mRefreshViewText.setText(R.string.pull_to_refresh_refreshing_label);
		}
	}

	/**
	 * Puts the header back to its pull state after the refresh.
	 */
	public void onRefreshComplete() {
		setRefreshState(PULL_TO_REFRESH);
	}

	/**
	 * Restores the footer's tap label and allows the next tap.
	 */
	public void onFooterRefreshComplete() {
		mFooterRefreshing = false;
		mFooterProgress.setVisibility(View.GONE);
		mFooterText.setText(R.string.pull_to_refresh_tap_label);
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public interface OnFooterRefreshListener {
		public void onRefresh();
	}
}
