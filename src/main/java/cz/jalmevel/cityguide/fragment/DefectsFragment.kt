/*
 * Hosts the defect-reporting screen by handing its lifecycle, permission and activity-result
 * callbacks to a DefaultDefectsFragment built during construction. The toolbar title comes from
 * the DefectViewModel's current defect, with a generic "new defect" text when it has no title.
 * Categories from RC.oldTicketing reach the delegate as an index-keyed, numerically ordered map.
 * newInstance puts one defect, as JSON, into the arguments.
 */
package cz.jalmevel.cityguide.fragment

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.RC
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.defects.DefaultDefectsFragment
import cz.jalmevel.et_kutils.defects.Defect
import cz.jalmevel.et_kutils.defects.DefectConvertors
import cz.jalmevel.et_kutils.defects.DefectViewModel
import pub.devrel.easypermissions.EasyPermissions
import java.util.TreeMap

class DefectsFragment : BaseDynamicWidgetFragmentV2(false), EasyPermissions.PermissionCallbacks {
    /**
     * Assigned in init, so it exists before any lifecycle callback forwards to it.
     */
    val defaultDefectsFragment: DefaultDefectsFragment

    companion object {
        fun newInstance(defect: Defect): DefectsFragment {
            val f = DefectsFragment()
            val args = Bundle()
            // The defect is wrapped in a one-element list, so the stored JSON is a list, not a
            // single object.
            args.putString("BUNDLE_DEFECT", DefectConvertors().defectsToJson(listOf(defect)))
            f.arguments = args
            return f
        }
    }

    /**
     * Lazy, so the provider is only asked on first use, never during construction, and the model
     * stays scoped to this fragment.
     */
    val defectViewModel: DefectViewModel by lazy {
        ViewModelProvider(this).get(DefectViewModel::class.java)
    }

    init {
        // Runs while the object is being constructed, so categories() is evaluated here, once,
        // from the current RC.oldTicketing values.
        defaultDefectsFragment =
            object : DefaultDefectsFragment(this, w, this.categories(), RC.oldTicketing.hasEmail) {}
    }

    // Maps each configured category to its position in the list.
    fun categories(): TreeMap<String, String> {
        // Keys compare as numbers, so the categories keep their configured order.
        val texts = TreeMap<String, String>(compareBy { it.toInt() })
        // Position becomes the key, e.g. ["Road", "Light"] gives {"0"="Road", "1"="Light"}; with
        // eleven categories "10" sorts after "9", not after "1".
        RC.oldTicketing.categories.forEachIndexed { index, s ->
            texts[index.toString()] = s
        }
        return texts
    }

    override fun prepareNavigation(activity: FragmentActivity) {
        super.prepareNavigation(activity)

        // The !! below cannot fail, because a null or blank title takes the first branch.
        sectionTitle = if (defectViewModel.defect.title.isNullOrBlank()) {
            appContext.getString(R.string.new_defect)
        } else {
            defectViewModel.defect.title!!
        }
        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, true)

        (activity as? MainActivity)?.handleBottomNavigation(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The delegate's setup runs only after the base fragment's onCreate has completed.
        defaultDefectsFragment.onCreate()
    }

    override fun onBackPressed(): Boolean {
        // The toolbar is restored with the same title rule as prepareNavigation before back
        // handling is passed on.
        sectionTitle = if (defectViewModel.defect.title.isNullOrBlank()) {
            appContext.getString(R.string.new_defect)
        } else {
            defectViewModel.defect.title!!
        }
        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, true)
        (activity as? MainActivity)?.handleBottomNavigation(false)
        // Whatever Boolean the delegate returns is passed straight back to the caller.
        return defaultDefectsFragment.onBackPressed()
    }

    override fun showData() {
        defaultDefectsFragment.showData()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Both the base class and the delegate receive every permission result.
        defaultDefectsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        defaultDefectsFragment.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The delegate writes its state into the bundle before the base class saves its own.
        defaultDefectsFragment.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Forwarded after super, like the other lifecycle calls except onSaveInstanceState.
        defaultDefectsFragment.onActivityCreated(savedInstanceState)
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        // EasyPermissions callbacks are forwarded unchanged, with no handling in this class.
        defaultDefectsFragment.onPermissionsDenied(requestCode, perms)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        defaultDefectsFragment.onPermissionsGranted(requestCode, perms)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
