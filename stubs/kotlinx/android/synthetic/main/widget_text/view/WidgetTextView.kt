// Stands in for the Kotlin Android Extensions synthetic views of layout widget_text (the plugin does not run here).
package kotlinx.android.synthetic.main.widget_text.view

import android.view.View
import cz.jalmevel.cityguide.R
import org.sufficientlysecure.htmltextview.HtmlTextView

val View.textView: HtmlTextView get() = findViewById(R.id.textView)
