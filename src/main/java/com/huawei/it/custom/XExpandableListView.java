package com.huawei.it.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.ces.R;

/**
 * ExpandableListView with a pull-down header that asks for a refresh and a pull-up footer that
 * asks for more. Header states: 0 normal, 1 ready to refresh, 2 refreshing, 3 timed out,
 * 4 no network.
 */
public class XExpandableListView extends ExpandableListView {

	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_REFRESHING = 2;
	private static final int STATE_TIMEOUT = 3;
	private static final int STATE_NO_NETWORK = 4;

	// The header and footer follow the finger at this fraction of its move.
	private static final float DRAG_RATE = 1.8f;

	private View header;
	private TextView headerHint;
	private TextView headerTime;
	private ProgressBar headerProgress;
	private int headerContentHeight;
	private int state;

	private View footer;
	private TextView footerHint;
	private ProgressBar footerProgress;
	private int footerContentHeight;
	private int footerState;

	private float lastY = -1;
	private IXListViewListener listener;

	public XExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = View.inflate(context, R.layout.xlistview_header, null);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		headerProgress = (ProgressBar) header.findViewById(R.id.xlistview_header_progressbar);
		headerContentHeight = header.findViewById(R.id.xlistview_header_content)
				.getLayoutParams().height;
		footer = View.inflate(context, R.layout.xlistview_footer, null);
		footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		footerProgress = (ProgressBar) footer.findViewById(R.id.xlistview_footer_progressbar);
		footerContentHeight = footer.findViewById(R.id.xlistview_footer_content)
				.getLayoutParams().height;
		// Both must be added before the adapter is set.
		addHeaderView(header, null, false);
		addFooterView(footer, null, false);
		setHeaderHeight(0);
		setFooterHeight(0);
		setState(STATE_NORMAL);
		setFooterState(STATE_NORMAL);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
		headerProgress.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.INVISIBLE);
		switch (state) {
		case STATE_READY:
			headerHint.setText(R.string.xlistview_header_hint_ready);
			break;
		case STATE_REFRESHING:
			headerHint.setText(R.string.xlistview_header_hint_loading);
			break;
		case STATE_TIMEOUT:
			headerHint.setText(R.string.xlistview_header_hint_load_timeout);
			break;
		case STATE_NO_NETWORK:
			headerHint.setText(R.string.no_network);
			break;
		default:
			headerHint.setText(R.string.xlistview_header_hint_normal);
			break;
		}
	}

	public void setRefreshTime(String time) {
		headerTime.setText(getContext().getString(R.string.xlistview_header_last_time, time));
	}

	/**
	 * Closes the header if a refresh, time-out or no-network state is showing; a pull in
	 * progress is left alone.
	 */
	public void stopRefresh() {
		if (state != STATE_NORMAL && state != STATE_READY) {
			setState(STATE_NORMAL);
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (footerState == STATE_REFRESHING) {
			setFooterState(STATE_NORMAL);
			setFooterHeight(0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// The down event may have gone to a row instead of this view.
			if (lastY == -1) {
				lastY = ev.getRawY();
			}
			int dy = (int) ((ev.getRawY() - lastY) / DRAG_RATE);
			if (dy == 0) {
				break;
			}
			lastY = ev.getRawY();
			if (getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || dy > 0)) {
				setHeaderHeight(getHeaderHeight() + dy);
				if (state == STATE_NORMAL || state == STATE_READY) {
					setState(getHeaderHeight() > headerContentHeight ? STATE_READY : STATE_NORMAL);
				}
				cancelListTouch(ev);
				return true;
			}
			if (getLastVisiblePosition() == getCount() - 1 && (getFooterHeight() > 0 || dy < 0)) {
				setFooterHeight(getFooterHeight() - dy);
				if (footerState != STATE_REFRESHING) {
					setFooterState(getFooterHeight() > footerContentHeight ? STATE_READY
							: STATE_NORMAL);
				}
				// Keeps the growing footer in view at the bottom of the list.
				setSelection(getCount() - 1);
				cancelListTouch(ev);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			if (getHeaderHeight() > 0) {
				releaseHeader();
			}
			if (getFooterHeight() > 0) {
				releaseFooter();
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * A pull past the full header asks for a refresh. The listener sees the state the header
	 * had (READY for a new pull, REFRESHING if one was already showing) and may change it.
	 */
	private void releaseHeader() {
		if (getHeaderHeight() > headerContentHeight && listener != null) {
			listener.onRefresh();
			if (state == STATE_READY) {
				setState(STATE_REFRESHING);
			}
		}
		if (state == STATE_NORMAL || state == STATE_READY) {
			setState(STATE_NORMAL);
			setHeaderHeight(0);
		} else if (getHeaderHeight() > headerContentHeight) {
			setHeaderHeight(headerContentHeight);
		}
	}

	private void releaseFooter() {
		if (footerState == STATE_READY && listener != null) {
			setFooterState(STATE_REFRESHING);
			listener.onLoadMore();
		}
		if (footerState == STATE_REFRESHING) {
			setFooterHeight(footerContentHeight);
		} else {
			setFooterState(STATE_NORMAL);
			setFooterHeight(0);
		}
	}

	// A pull is not a row press: the list drops its pressed row, tap and long press.
	private void cancelListTouch(MotionEvent ev) {
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}

	private void setFooterState(int footerState) {
		this.footerState = footerState;
		footerProgress.setVisibility(footerState == STATE_REFRESHING ? View.VISIBLE
				: View.INVISIBLE);
		footerHint.setVisibility(footerState == STATE_REFRESHING ? View.INVISIBLE
				: View.VISIBLE);
		footerHint.setText(footerState == STATE_READY ? R.string.xlistview_footer_hint_ready
				: R.string.xlistview_footer_hint_normal);
	}

	// The header shows its content's lower part by pulling the content up with a negative top
	// padding; the footer shows its upper part by a negative bottom padding.
	private int getHeaderHeight() {
		return headerContentHeight + header.getPaddingTop();
	}

	private void setHeaderHeight(int height) {
		header.setPadding(0, Math.max(height, 0) - headerContentHeight, 0, 0);
	}

	private int getFooterHeight() {
		return footerContentHeight + footer.getPaddingBottom();
	}

	private void setFooterHeight(int height) {
		footer.setPadding(0, 0, 0, Math.max(height, 0) - footerContentHeight);
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
