/*
 * The header moves from PULL_TO_REFRESH to RELEASE_TO_REFRESH while a drag from the top pulls far
 * enough. It goes to REFRESHING on release or on a header tap, which calls the OnRefreshListener,
 * and leaves REFRESHING only when the owner calls onRefreshComplete. The footer has its own flag,
 * set on tap and cleared by onFooterRefreshComplete. Touch tracking runs in dispatchTouchEvent
 * ahead of the ListView, which still gets every event.
 */
package com.pridato.android.bailin.client.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pridato.android.bailin.R;

/**
 * 下拉刷新列表: a ListView with one header (pull it down and let go, or tap it, for newer items)
 * and one footer (tap it for older items). Both sit in the list, so adapter positions are shifted
 * by one.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnFooterRefreshListener {
		void onRefresh();
	}

	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;

	private OnRefreshListener mOnRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	private View mHeader;
	private TextView mHeaderText;
	private View mHeaderProgress;
	private int mHeaderPaddingTop;
	private View mFooter;
	private TextView mFooterText;
	private View mFooterProgress;

	private int mState = PULL_TO_REFRESH;
	private boolean mFooterRefreshing = false;
	/**
	 * Y of the ACTION_DOWN that began a pull, or -1 when the gesture did not start with the first
	 * row showing and is not tracked.
	 */
	private float mDownY = -1;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mHeader = inflater.inflate(R.layout.pull_to_refresh_header, this, false);
		mHeaderText = (TextView) mHeader.findViewById(R.id.pull_to_refresh_text);
		mHeaderProgress = mHeader.findViewById(R.id.pull_to_refresh_progress);
		mHeaderPaddingTop = mHeader.getPaddingTop();
		// 点击头部也可刷新; a clickable header also keeps its taps away from the item listener
		mHeader.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mState != REFRESHING) {
					refresh();
				}
			}
		});
		addHeaderView(mHeader);

		mFooter = inflater.inflate(R.layout.tap_to_refresh_footer, this, false);
		mFooterText = (TextView) mFooter.findViewById(R.id.tap_to_refresh_text);
		mFooterProgress = mFooter.findViewById(R.id.tap_to_refresh_progress);
		mFooter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A tap while loading, or with no listener set, is ignored, so one load runs at a
				// time until onFooterRefreshComplete.
				if (!mFooterRefreshing && mOnFooterRefreshListener != null) {
					mFooterRefreshing = true;
					mFooterText.setText(R.string.pull_to_refresh_refreshing_label);
					mFooterProgress.setVisibility(View.VISIBLE);
					mOnFooterRefreshListener.onRefresh();
				}
			}
		});
		addFooterView(mFooter);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	public void setmOnFooterRefreshListener(OnFooterRefreshListener onFooterRefreshListener) {
		mOnFooterRefreshListener = onFooterRefreshListener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull counts only when the list was already at its top (the header is the first
			// visible position) when the finger went down.
			mDownY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDownY >= 0 && mState != REFRESHING) {
				// 头部随手指下移一半的距离
				int pulled = (int) ((event.getY() - mDownY) / 2);
				mHeader.setPadding(mHeader.getPaddingLeft(), mHeaderPaddingTop + Math.max(pulled, 0),
						mHeader.getPaddingRight(), mHeader.getPaddingBottom());
				mState = pulled > mHeader.getHeight() ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
				mHeaderText.setText(mState == RELEASE_TO_REFRESH ? R.string.pull_to_refresh_release_label
						: R.string.pull_to_refresh_pull_label);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Letting go past the threshold starts the refresh; letting go short of it springs the
			// header back, but a running refresh is left alone.
			if (mDownY >= 0 && mState == RELEASE_TO_REFRESH) {
				refresh();
			} else if (mState != REFRESHING) {
				resetHeader();
			}
			mDownY = -1;
			break;
		}
		// The event always reaches the ListView, so scrolling and item clicks still work during a
		// pull.
		return super.dispatchTouchEvent(event);
	}

	private void refresh() {
		mState = REFRESHING;
		// The pulled padding is dropped so the header shows at its normal height while refreshing.
		mHeader.setPadding(mHeader.getPaddingLeft(), mHeaderPaddingTop, mHeader.getPaddingRight(), mHeader.getPaddingBottom());
		mHeaderText.setText(R.string.pull_to_refresh_refreshing_label);
		mHeaderProgress.setVisibility(View.VISIBLE);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
		}
	}

	private void resetHeader() {
		mState = PULL_TO_REFRESH;
		mHeader.setPadding(mHeader.getPaddingLeft(), mHeaderPaddingTop, mHeader.getPaddingRight(), mHeader.getPaddingBottom());
		mHeaderText.setText(R.string.pull_to_refresh_pull_label);
		mHeaderProgress.setVisibility(View.GONE);
	}

	/** 下拉刷新结束 */
	public void onRefreshComplete() {
		resetHeader();
	}

	/** 加载更早的结束 */
	public void onFooterRefreshComplete() {
		mFooterRefreshing = false;
		mFooterText.setText(R.string.pull_to_refresh_tap_label);
		mFooterProgress.setVisibility(View.GONE);
	}
}
