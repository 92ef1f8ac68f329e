/*
 * Scroll view that shows a description: after inflation it finds its content layout, and
 * inflateContent has ProductDescriptionParser build the given content's description into that
 * layout. The listener handed to the parser is whatever setViewListener stored last, so it must be
 * set before inflateContent for the parser to receive it.
 */
package com.LansaZa.ufapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.LansaZa.ufapp.R;
import com.LansaZa.ufapp.pojo.AboutOrContactsContent;
import com.LansaZa.ufapp.utils.ProductDescriptionParser;

public class AboutCompanyView extends ScrollView {

    private LinearLayout contentLayout;
    private ViewListener viewListener;

    public AboutCompanyView(Context context) {
        super(context);
    }

    public AboutCompanyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AboutCompanyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Only runs when the view is inflated from XML, so a layout with this child is needed
        // before inflateContent is called.
        contentLayout = (LinearLayout) findViewById(R.id.aboutCompanyContent);
    }

    public void inflateContent(AboutOrContactsContent content) {
        new ProductDescriptionParser(getContext(), viewListener).inflate(content.getDescription(), contentLayout);
    }

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }

    public interface ViewListener extends ProductDescriptionParser.DescriptionListener {

    }
}
