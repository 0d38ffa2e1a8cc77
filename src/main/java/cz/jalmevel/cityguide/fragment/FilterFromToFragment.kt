/*
 * Shows the list view model's dateFrom and dateTo as two buttons labelled with the formatted day,
 * or a dash when the date is unset. A tap opens a DatePickerDialog on the stored day, or on today
 * if there is none. The chosen day is written back as a Calendar at 00:00:00.000 for the start or
 * at 23:59:59.000 for the end, and the labels are then redrawn. Clear sets both dates to null, and
 * render turns that into dashes. The button references live only between onCreateView and
 * onDestroyView, and render skips them while they are null.
 */
package cz.jalmevel.cityguide.fragment

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.lifecycle.MutableLiveData
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.getDp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The date range filter of a section list: the first and the last day of the range, each picked
 * in a calendar. The range applies to the list at once; Clear removes it, Apply goes back. The
 * list is the target fragment (set by NavigationController.navigateToFilterFromToFragment).
 */
class FilterFromToFragment : BaseFilterFragment() {

    /**
     * Null outside the view's lifetime; render writes to them through safe calls.
     */
    private var fromButton: Button? = null
    private var toButton: Button? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // false makes the picked day the start of the range and true makes it the end. Without a
        // view model, pick gets null and the tap does nothing.
        val from = Button(context).apply { setOnClickListener { pick(listViewModel?.dateFrom, false) } }
        val to = Button(context).apply { setOnClickListener { pick(listViewModel?.dateTo, true) } }
        fromButton = from
        toButton = to
        val clear = clearButton(context) {
            listViewModel?.dateFrom?.value = null
            listViewModel?.dateTo?.value = null
            render()
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(getDp(16), getDp(16), getDp(16), getDp(16))
            addView(from)
            addView(to)
            addView(clear)
            addView(applyButton(context))
        }
    }

    override fun onDestroyView() {
        fromButton = null
        toButton = null
        super.onDestroyView()
    }

    override fun render() {
        // Built on each render with the shared day-month-year pattern and the device locale.
        val format = SimpleDateFormat(FormatterUtils.FMT_DD_MM_YYYY, Locale.getDefault())
        // An unset date leaves the label text followed by ": –".
        fromButton?.text = getString(R.string.filter_from) + ": " + (listViewModel?.dateFrom?.value?.time?.let { format.format(it) } ?: "–")
        toButton?.text = getString(R.string.filter_to) + ": " + (listViewModel?.dateTo?.value?.time?.let { format.format(it) } ?: "–")
    }

    /**
     * The picked day starts the range at its first moment or ends it at its last.
     */
    private fun pick(target: MutableLiveData<Calendar>?, endOfDay: Boolean) {
        target ?: return
        // The dialog opens on the stored day so the user adjusts it rather than starting from
        // today.
        val current = target.value ?: Calendar.getInstance()
        // The month delivered by the dialog is 0-based, like Calendar's, so it is passed to set
        // unchanged.
        DatePickerDialog(requireContext(), { _, year, month, day ->
            target.value = Calendar.getInstance().apply {
                set(year, month, day, 0, 0, 0)
                set(Calendar.MILLISECOND, 0)
                // Example: picking the same day for both ends gives the range 00:00:00.000 to
                // 23:59:59.000 of that day.
                if (endOfDay) {
                    set(Calendar.HOUR_OF_DAY, 23)
                    set(Calendar.MINUTE, 59)
                    set(Calendar.SECOND, 59)
                }
            }
            // The LiveData observers are notified by the assignment, while the button labels only
            // change here.
            render()
        }, current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH)).show()
    }

    companion object {
        const val SECTION_GUID = "SECTION_GUID"

        /**
         * The guid is stored in the arguments, so it is restored with the fragment.
         */
        fun newInstance(sectionGuid: Long): FilterFromToFragment {
            return FilterFromToFragment().apply {
                arguments = Bundle().apply { putLong(SECTION_GUID, sectionGuid) }
            }
        }
    }
}
