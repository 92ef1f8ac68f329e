package com.LansaZa.ufapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.model.SendFeedbackFragmentModel;
import com.LansaZa.ufapp.pojo.Feedback;
import com.LansaZa.ufapp.pojo.XmlFeedbackSource;
import com.LansaZa.ufapp.utils.FileManager;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * "Write us" screen: sends the user's message; a message that cannot be sent now is queued in
 * saved_feedback.xml, which StatisticsService sends later.
 */
public class SendFeedbackFragment extends ScreenFragment {

    private EditText nameEditText, phoneEditText, emailEditText, messageEditText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a host the activity's title stays as it was.
        if (fragmentHost != null) {
            fragmentHost.setTitle(R.string.write_us_str);
        }
        View rootView = inflater.inflate(R.layout.fragment_send_feedback, container, false);
        nameEditText = (EditText) rootView.findViewById(R.id.feedbackNameEditText);
        phoneEditText = (EditText) rootView.findViewById(R.id.feedbackPhoneEditText);
        emailEditText = (EditText) rootView.findViewById(R.id.feedbackEmailEditText);
        messageEditText = (EditText) rootView.findViewById(R.id.feedbackMessageEditText);
        rootView.findViewById(R.id.sendFeedbackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
        return rootView;
    }

    private void sendFeedback() {
        // Empty fields give empty strings, not null.
        final Feedback feedback = new Feedback(nameEditText.getText().toString(), phoneEditText.getText().toString(),
                emailEditText.getText().toString(), messageEditText.getText().toString());
        // The application context is taken now because the callback may arrive after detach, when
        // attachedActivity is null.
        final Context context = attachedActivity.getApplicationContext();
        new SendFeedbackFragmentModel(context).sendFeedback(feedback, new SendFeedbackFragmentModel.SendFeedbackModelListener() {
            @Override
            public void onFeedbackSent(final boolean isSucceed) {
                // Called on a worker thread, so the file is written here and only the UI goes to
                // the main thread.
                if (!isSucceed) {
                    // Queued before the UI check, so a failed message is kept even when the screen
                    // is already gone.
                    queueFeedback(context, feedback);
                }
                // After detach there is no toast and the message field is not cleared.
                if (attachedActivity != null) {
                    attachedActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, isSucceed ? R.string.feedback_sent : R.string.feedback_queued, Toast.LENGTH_LONG).show();
                            // Only the message is cleared, on success and on queueing alike; name,
                            // phone and email stay for the next message.
                            messageEditText.setText("");
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads the whole queue, appends one message and writes the queue back. A null read starts a
     * new queue. When saving throws, the exception is only printed and the message is not queued.
     */
    private static void queueFeedback(Context context, Feedback feedback) {
        Serializer serializer = new Persister();
        XmlFeedbackSource source = FileManager.current().readSavedFeedback(context, serializer);
        if (source == null) {
            source = new XmlFeedbackSource();
        }
        source.getFeedbackList().add(feedback);
        try {
            FileManager.current().saveFeedback(context, source, serializer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
