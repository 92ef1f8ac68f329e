/*
 * Shows company contacts. onCreateView inflates the layout, shows a loader, creates a
 * ContactsFragmentModel and requests the contacts. The callback moves to the UI thread and hides
 * the loader. It sets the region from the country ISO code and logs it, then parses the HTML
 * description into department entries for ContactsView. The options menu is cleared.
 */
package com.LansaZa.ufapp.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.LansaZa.ufapp.Analytics;
import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.model.ContactsFragmentModel;
import com.LansaZa.ufapp.pojo.AboutOrContactsContent;
import com.LansaZa.ufapp.pojo.Geoinformation;
import com.LansaZa.ufapp.utils.ContactsParser;
import com.LansaZa.ufapp.view.ContactsView;

public class ContactsFragment extends ScreenFragment {

	private View vLoader;
	private ContactsView contactsView;

	@Override
	@Nullable
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (fragmentHost != null) {
			fragmentHost.setTitle(R.string.contacts_str);
		}
		
		View v = inflater.inflate(R.layout.fragment_contacts, container, false);
		
		contactsView = (ContactsView) v.findViewById(R.id.contactsView);

		vLoader = v.findViewById(R.id.loader);
		vLoader.setVisibility(View.VISIBLE);
		
		// The model is local to onCreateView, so each view creation issues a new request.
		ContactsFragmentModel cfm = new ContactsFragmentModel(attachedActivity, new ContactsFragmentModel.ContactsFragmentModelListener() {
			@Override
			public void runGetContactsCallback(@Nullable final AboutOrContactsContent aboutOrContactsContent ) {
				// Skipped when the fragment is not attached to an activity.
				if (!isAdded())
					return;
				attachedActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The loader is hidden even for null content, which leaves the view empty.
						vLoader.setVisibility(View.GONE);
						if(aboutOrContactsContent != null) {
							Geoinformation geoinformation = aboutOrContactsContent.getGeoinformation();
							if (geoinformation != null) {
								Geoinformation.Country country = geoinformation.getCountryInfo();
								// Region and analytics need both geoinformation and a country;
								// departments are parsed either way.
								if(country != null) {
									contactsView.setCurrentRegion(country.getIso());
									Analytics.logEvent(Analytics.Event.SegueContacts, country.getIso());
								}
							}
				
							contactsView.setCompanyDepartments(ContactsParser.parseHtml(aboutOrContactsContent.getDescription(), attachedActivity));
						}
					}
				});
			}

		});
		cfm.getContacts();
		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears the menu so this screen shows no action-bar items.
		menu.clear();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		setHasOptionsMenu(false);
	}
}
