/*
 * Sends feedback through DataManager and reports success or failure to a listener passed with each
 * call rather than stored. One model instance can therefore serve several sends, each with its own
 * callback.
 */
package com.LansaZa.ufapp.model;

import android.content.Context;

import com.LansaZa.ufapp.pojo.Feedback;
import com.LansaZa.ufapp.utils.DataManager;

public class SendFeedbackFragmentModel {
    public interface SendFeedbackModelListener {
        void onFeedbackSent(boolean isSucceed);
    }

    private Context context;

    public SendFeedbackFragmentModel(Context c) {
        context = c;
    }

    public void sendFeedback(Feedback feedback, final SendFeedbackModelListener sendFeedbackModelListener) {
        DataManager.current().sendFeedback(context, feedback, new DataManager.SendFeedbackListener() {
            @Override
            public void sendFeedbackCallback(boolean isSucceed) {
                // With a null listener the feedback is still sent and the outcome is ignored.
                if (sendFeedbackModelListener != null)
                    sendFeedbackModelListener.onFeedbackSent(isSucceed);
            }
        });
    }
}
