/*
 * Reads this process's logcat on an IO coroutine and then, on the main thread, shows one text
 * widget per line with its top and bottom padding set to 0. The command dumps the buffer and
 * exits, and only the last MAX_LINES lines are kept. Any failure gives an empty list, and the list
 * then shows the unavailable message.
 */
package cz.jalmevel.cityguide.fragment

import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Developer tool: the app's recent log (logcat of this process), newest last.
 */
class LoggerFragment : BaseDynamicWidgetFragmentV2() {

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)
        sectionTitle = appContext.getString(R.string.logger_title)
        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, showBack)
    }

    override fun showData() {
        showLoading()
        // readLines blocks until logcat exits, so the read runs on IO and only the adapter update
        // returns to Main.
        GlobalScope.launch(Dispatchers.IO) {
            val lines = readLog()
            withContext(Dispatchers.Main) {
                val model = MyDynamicWidgetListModel()
                if (lines.isEmpty()) {
                    model.add(W.baseTextWidget(appContext.getString(R.string.logger_unavailable)))
                } else {
                    lines.forEach { model.add(W.baseTextWidget(it).apply { paddingTopPx = 0; paddingBottomPx = 0 }) }
                }
                w.adapter?.updateData(model)
                hideLoading()
            }
        }
    }

    private fun readLog(): List<String> {
        return try {
            // "-d" makes logcat dump and exit instead of following, so the read ends; "--pid"
            // limits the output to this app's process.
            val process = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-v", "time", "--pid", android.os.Process.myPid().toString()))
            process.inputStream.bufferedReader().readLines().takeLast(MAX_LINES)
        } catch (e: Exception) {
            emptyList()
        }
    }

    companion object {
        const val MAX_LINES = 500
    }
}
