package cz.jalmevel.cityguide.preparator

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.io.Serializable

/** A control of a section (type is a constant.ControlType value: search, filter, sort, ...). */
@Entity(tableName = "control", indices = [Index("sectionGuid")])
open class Control : Serializable {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var sectionGuid: Long = 0
    var type: Int? = null
    var value: String? = null
    var url: String? = null
}

/** An option of a control (e.g. a sort type with its label in value). */
@Entity(tableName = "control_option", indices = [Index("controlId")])
class Option : Serializable {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var controlId: Long = 0
    var position: Int = 0
    var type: Int? = null
    var value: String? = null
}
