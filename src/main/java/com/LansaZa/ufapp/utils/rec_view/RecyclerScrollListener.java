/*
 * Switches every given listener off while the user drags the list and back on for any other scroll
 * state, so item taps or swipes don't fire during a drag.
 */
package com.LansaZa.ufapp.utils.rec_view;

import android.support.v7.widget.RecyclerView;

public class RecyclerScrollListener extends RecyclerView.OnScrollListener {

	private IListener[] scrollSensitives;

	public RecyclerScrollListener(IListener... scrollSensitives) {
		this.scrollSensitives = scrollSensitives;
	}

	@Override
	public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		boolean enabled = true;
		switch (newState) {
			case RecyclerView.SCROLL_STATE_DRAGGING:
				enabled = false;
				break;
		}

		for (IListener laisteners : scrollSensitives) {
			laisteners.setEnabled(enabled);
		}
	}
}
