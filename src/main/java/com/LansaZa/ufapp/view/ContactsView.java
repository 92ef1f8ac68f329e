/*
 * Builds a scrolling list of company department contacts from data given by the caller.
 * setCompanyDepartments keeps the departments whose country code matches the head-office code or
 * the region set through setCurrentRegion. It then passes each one to inflateCompanyDepartment,
 * which appends views to the inner contactsLayout in this order: a name header, an optional map
 * WebView, one row per contact and optional custom HTML content. Phone and email rows open the
 * dialer or a mail chooser, and ClickTimeController gates both taps. The view must be inflated
 * from XML, and the region must be set before departments are passed in.
 */
package com.LansaZa.ufapp.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.LansaZa.ufapp.Analytics;
import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.pojo.CompanyDepartment;
import com.LansaZa.ufapp.pojo.Contact;
import com.LansaZa.ufapp.utils.ClickTimeController;
import com.LansaZa.ufapp.utils.ProductDescriptionParser;
import com.LansaZa.ufapp.widget.TouchyWebView;

import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

public class ContactsView extends ScrollView {

    /**
     * Departments with this country code are kept whatever the current region is.
     */
    private static String REGION_HEAD_OFFICE = "UA";
    private LinearLayout contactsLayout;
    /**
     * Compared without regard to case, and read only while setCompanyDepartments filters, so set
     * it before that call.
     */
    private String currentRegion = "";

    public ContactsView(Context context) {
        super(context);
    }

    public ContactsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCurrentRegion(String currentRegion) {
        this.currentRegion = currentRegion;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // contactsLayout is found only here, so setCompanyDepartments can run only after this view
        // has been inflated from XML.
        contactsLayout = findViewById(R.id.contactsLayout);
    }

    public void setCompanyDepartments(Collection<CompanyDepartment> companyDepartments) {
        // select copies the matching departments into a new collection in input order. For
        // example, with region "pl", codes "UA", "ua" and "PL" are kept and "DE" is dropped. Each
        // call appends views and removes none, so a second call adds the list again below the
        // first.
        Collection<CompanyDepartment> filteredCompanyDepartments = CollectionUtils.select(companyDepartments,
                new Predicate<CompanyDepartment>() {
                    @Override
                    public boolean evaluate(CompanyDepartment companyDepartment) {
                        return companyDepartment.getCountryCode().equalsIgnoreCase(REGION_HEAD_OFFICE)
                                || companyDepartment.getCountryCode().equalsIgnoreCase(currentRegion);
                    }
                });

        Iterator<CompanyDepartment> cdIterator = filteredCompanyDepartments.iterator();
        while (cdIterator.hasNext()) {
            inflateCompanyDepartment(cdIterator.next());
        }
    }

    private void inflateCompanyDepartment(CompanyDepartment cd) {
        // inflate header: company department name
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The flag is local, so it resets for every department, and the first contact row of each
        // department gets the extra top space.
        boolean firstItemInflated = false;

        // Passing contactsLayout as the parent without attaching gives the view LinearLayout
        // layout params from its XML, which the first-row code casts. addView attaches the view
        // afterwards.
        View header = inflater.inflate(R.layout.company_department_name, contactsLayout, false);
        TextView tv = header.findViewById(R.id.companyDepartmentHeader);
        tv.setText(cd.getDepartmentName());
        contactsLayout.addView(header);

        // inflate map
        String mapHtml = cd.getMapHtml();
        // The map is added only for non-null, non-empty HTML. It fills the width, and its height
        // comes from a fixed dimension.
        if (mapHtml != null && !mapHtml.isEmpty()) {
            TouchyWebView wv = new TouchyWebView(getContext());
            wv.loadData(mapHtml, "text/html", "UTF-8");
            wv.getSettings().setJavaScriptEnabled(true);
            wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelOffset(R.dimen.contacts_map_height)));
            contactsLayout.addView(wv);
        }

        // inflate department contacts
        for (Contact contact : cd.getContacts()) {
            View item = inflater.inflate(R.layout.company_department_item, contactsLayout, false);
            ImageView img = item.findViewById(R.id.companyDepartmentItemIcon);
            TextView txt = item.findViewById(R.id.companyDepartmentItemText);

            // Each case picks the icon and text. Only PHONE and EMAIL rows get click listeners. A
            // type with no case keeps the layout's default icon and text but is still added.
            switch (contact.getContactType()) {
                case MANAGER_NAME:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.person_icon));
                    txt.setText(contact.getData());
                    break;
                case ADDRESS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.pin_icon));
                    txt.setText(contact.getData());
                    break;
                case PHONE:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.phone_icon));
                    final String phone = contact.getData();
                    txt.setText(phone);

                    item.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(ClickTimeController.canPerfomClick()) {
                                if (!phone.isEmpty()) {
                                    // Only hyphens and parentheses are removed, so "(044)
                                    // 123-45-67" becomes "044 1234567". ACTION_DIAL opens the
                                    // dialer with that number filled in, and the same cleaned
                                    // value is logged.
                                    String clearedPhone = phone.replaceAll("[-()]", "");
                                    Uri number = Uri.parse("tel:" + clearedPhone);
                                    Analytics.logEvent(Analytics.Event.ContactsCallNumber, clearedPhone);
                                    Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
                                    getContext().startActivity(callIntent);
                                }
                                // Recorded whenever the gate passed, even when the number is
                                // empty.
                                ClickTimeController.clickPerformed();
                            }
                        }
                    });
                    break;
                case EMAIL:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.mail_icon));
                    final String email = contact.getData();
                    txt.setText(email);
                    item.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(ClickTimeController.canPerfomClick()) {
                                if (!email.isEmpty()) {
                                    // fromParts stores the address as the scheme-specific part of
                                    // a mailto URI. The chooser asks the user to pick a mail app.
                                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                            "mailto", email, null));
                                    getContext().startActivity(Intent.createChooser(emailIntent, "Send email..."));
                                }
                                ClickTimeController.clickPerformed();
                            }
                        }
                    });
                    break;
            }

            if (!firstItemInflated) {
                firstItemInflated = true;
                // The cast holds because of the parent passed at inflation. Height grows by the
                // same amount as the top padding, so the row content keeps its room.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) item.getLayoutParams();
                params.height += getResources().getDimensionPixelSize(R.dimen.contacts_first_item_paddingTop);
                item.setLayoutParams(params);
                item.setPadding(0, getResources().getDimensionPixelSize(R.dimen.contacts_first_item_paddingTop), 0, 0);
            }

            contactsLayout.addView(item);
        }

        // inflate custom content
        if (cd.getCustomContentHtml() != null && !cd.getCustomContentHtml().isEmpty()) {
            // All three callbacks are empty, so tapping links, images or videos in this content
            // does nothing here. The parser adds its views after the contact rows.
            new ProductDescriptionParser(getContext(), new ProductDescriptionParser.DescriptionListener() {
                @Override
                public void onLinkClicked(String url) {

                }

                @Override
                public void onImageClicked(String url) {

                }

                @Override
                public void onVideoClicked(String url) {

                }
            }).inflate(cd.getCustomContentHtml(), contactsLayout);
        }
    }
}
