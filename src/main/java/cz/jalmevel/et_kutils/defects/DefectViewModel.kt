package cz.jalmevel.et_kutils.defects

import androidx.lifecycle.ViewModel

/**
 * The defect shown or being written on the defect screen; kept across configuration changes.
 * loaded is set once the arguments or a stored draft were read into defect.
 */
class DefectViewModel : ViewModel() {
    var defect: Defect = Defect()
    var loaded = false
}
