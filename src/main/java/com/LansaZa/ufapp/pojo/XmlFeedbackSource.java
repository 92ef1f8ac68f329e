package com.LansaZa.ufapp.pojo;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Simple XML root of saved_feedback.xml: the queue of feedback messages not sent yet, oldest
 * first.
 */
@Root(name = "SavedFeedback")
public class XmlFeedbackSource {

    /**
     * Inline: each message is a "feedback" element directly under the root. An empty queue is
     * written as an empty root and reads back as an empty list.
     */
    @ElementList(inline = true, entry = "feedback", required = false)
    private List<Feedback> feedbackList = new ArrayList<>();

    /**
     * The live list: adding to it changes what the next saveFeedback writes.
     */
    public List<Feedback> getFeedbackList() {
        return feedbackList;
    }
}
