/*
 * Lets a touch helper be paused or resumed, and its current touch cancelled.
 */
package com.LansaZa.ufapp.utils.rec_view;

public interface IListener {
	void setEnabled(boolean enabled);
	void cancel();
}
