package cz.jalmevel.cityguide.preparator

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * A section of the imported content (table "section"). sectionSection is the guid of the parent
 * section (null for the top level); url says which screen opens the section (cityguide://...).
 */
@Entity(tableName = "section", indices = [Index("sectionSection")])
open class Section : Serializable {
    @PrimaryKey
    var guid: Long = 0
    var sectionSection: Long? = null
    var type: Int? = null
    var position: Int = 0
    var title: String? = null
    var subtitle: String? = null
    var url: String? = null
    var iconUrl: String? = null
    var thumbnailUrl: String? = null
    @Embedded(prefix = "thumbnail_")
    var thumbnailPath: PathObj? = null
    /** Hex colour without '#'. */
    var color: String? = null
    var showOnDashboard: Boolean = false
    var showInTabbar: Boolean = false
    var hidden: Boolean = false
}
