// Stand-in for html-textview (org.sufficientlysecure.htmltextview), which is not served here: the
// project only inflates it and sets its text, so it is a plain AppCompatTextView.
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class HtmlTextView extends AppCompatTextView {
    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
