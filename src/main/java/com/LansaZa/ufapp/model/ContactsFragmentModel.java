/*
 * Fetches the contacts content through DataManager and forwards it unchanged, null included, to
 * the listener supplied at construction. A null listener means the result is discarded.
 */
package com.LansaZa.ufapp.model;

import android.content.Context;
import android.support.annotation.Nullable;

import com.LansaZa.ufapp.pojo.AboutOrContactsContent;
import com.LansaZa.ufapp.utils.DataManager;

public class ContactsFragmentModel {
    public interface ContactsFragmentModelListener {
        /**
         * The value can be null even though this parameter has no nullable marker, since the
         * DataManager callback passes its nullable result straight through.
         */
        void runGetContactsCallback(AboutOrContactsContent acContent);
    }

    private Context context;
    private ContactsFragmentModelListener contactsFragmentModelListener;

    public ContactsFragmentModel(Context c, ContactsFragmentModelListener l) {
        context = c;
        contactsFragmentModelListener = l;
    }

    public void getContacts() {
        DataManager.current().getContactsContent(context, new DataManager.GetAboutOrContactsListener() {
            @Override
            public void getAboutOrContactsContentCallback(@Nullable AboutOrContactsContent acContent) {
                if (contactsFragmentModelListener != null)
                    contactsFragmentModelListener.runGetContactsCallback(acContent);
            }
        });
    }
}
