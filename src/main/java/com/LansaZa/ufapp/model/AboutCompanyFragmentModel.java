/*
 * Fetches the about-company content through the shared DataManager and relays it to the listener
 * given at construction. The listener is checked only when the result arrives, so a null listener
 * still runs the fetch but drops its result.
 */
package com.LansaZa.ufapp.model;

import android.content.Context;
import android.support.annotation.Nullable;

import com.LansaZa.ufapp.pojo.AboutOrContactsContent;
import com.LansaZa.ufapp.utils.DataManager;

public class AboutCompanyFragmentModel {
    private Context context;
    private AboutCompanyFragmentModelListener aboutCompanyFragmentModelListener;

    public interface AboutCompanyFragmentModelListener {
        void runGetAboutCompanyCallback(@Nullable AboutOrContactsContent acContent);
    }

    public AboutCompanyFragmentModel(Context c, AboutCompanyFragmentModelListener l) {
        context = c;
        aboutCompanyFragmentModelListener = l;
    }

    public void getAboutCompanyContent() {
        DataManager.current().getAboutContent(context, new DataManager.GetAboutOrContactsListener() {
            @Override
            public void getAboutOrContactsContentCallback(@Nullable AboutOrContactsContent acContent) {
                // The content is forwarded even when null, so the receiver must handle a missing
                // result itself.
                if (aboutCompanyFragmentModelListener != null)
                    aboutCompanyFragmentModelListener.runGetAboutCompanyCallback(acContent);
            }
        });
    }
}
