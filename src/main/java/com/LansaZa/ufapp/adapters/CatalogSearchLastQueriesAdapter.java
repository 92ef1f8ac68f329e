/*
 * Shows past search queries in a list whose first row is a header. The constructor copies the
 * given queries, appends the header string and reverses the copy, so the header lands at position
 * 0 and the queries follow in reverse of the order given. Position 0 uses its own header layout
 * and view type and cannot be clicked, while every other position is a query row. Example:
 * searches [a, b, c] become [a, b, c, H] and then [H, c, b, a].
 */
package com.LansaZa.ufapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.LansaZa.ufapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CatalogSearchLastQueriesAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private List<String> latestSearchRequests;

    /**
     * The caller's list is copied, so the reverse below never reorders it; an empty list still
     * gives one row, the header.
     */
    public CatalogSearchLastQueriesAdapter(Context context, List<String> searches) {
        latestSearchRequests = new ArrayList<>(searches.size());
        for (int i = 0; i < searches.size(); i++) {
            latestSearchRequests.add(searches.get(i));
        }

        // The header must be appended before the reverse so that it ends up at index 0, which
        // getView, getItemViewType and isEnabled all treat as the header.
        latestSearchRequests.add(context.getResources().getString(R.string.search_list_group_header_latest_requests));
        Collections.reverse(latestSearchRequests);

        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return latestSearchRequests.size();
    }

    @Override
    public Object getItem(int position) {
        return latestSearchRequests.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A view is inflated only when none is recycled; the view types keep a recycled header
        // and query row apart, and the text is set on every call.
        if (position == 0) {
            if (v == null) {
                v = layoutInflater.inflate(R.layout.catalog_search_group_header_item, parent, false);
            }
            TextView headerTv = (TextView) v.findViewById(R.id.catalogSearchListGroupHeader);
            String headerText = (String) getItem(position);
            headerTv.setText(headerText);
        } else {
            if (v == null) {
                v = layoutInflater.inflate(R.layout.catalog_search_last_query_item, parent, false);
            }
            TextView searchedTV = (TextView) v.findViewById(R.id.searchedRequestTextView);
            String request = (String) getItem(position);
            searchedTV.setText(request);
        }

        return v;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // The header row is not clickable, so only query rows report selections.
        return (position != 0);
    }
}
