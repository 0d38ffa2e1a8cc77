package cz.jalmevel.cityguide.preparator

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.io.Serializable
import java.util.Date

/**
 * An item of the imported content (table "item"), shown in its section's list and in the detail.
 */
@Entity(tableName = "item", indices = [Index("sectionGuid")])
open class Item : Serializable {
    @PrimaryKey
    var guid: Long = 0
    var sectionGuid: Long? = null
    var position: Int = 0
    var title: String? = null
    var subtitle: String? = null
    var text: String? = null
    var textHtml: String? = null
    var textBlocks: String? = null
    var place: String? = null
    var time: String? = null
    var url: String? = null
    var iconUrl: String? = null
    var thumbnailUrl: String? = null
    @Embedded(prefix = "thumbnail_")
    var thumbnailPath: PathObj? = null
    var latitude: Float? = null
    var longitude: Float? = null
    var releaseDate: Date? = null
    var hidden: Boolean = false
}

/** A file stored by the importer: value is its local path or URL. */
class PathObj(var value: String) : Serializable {
    override fun toString() = value
}

/** One attribute block of an item (type is a constant.AttributeType value). */
@Entity(tableName = "attribute", indices = [Index("itemGuid")])
class Attribute : Serializable {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var itemGuid: Long = 0
    var position: Int = 0
    var type: Int? = null
    var value: String? = null
    var text: String? = null
    var url: String? = null
    @Embedded(prefix = "path_")
    var path: PathObj? = null
    var guid: Long? = null
}

/** A contact of an item: type 1 phone, 2 e-mail, 3 web. */
@Entity(tableName = "contact", indices = [Index("itemGuid")])
class Contact : Serializable {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var itemGuid: Long = 0
    var type: Int = 0
    var value: String? = null
    var title: String? = null
}

/** A date (term) of an item, e.g. an event. */
@Entity(tableName = "item_date", indices = [Index("itemGuid")])
class ItemDate : Serializable {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var itemGuid: Long = 0
    var startDate: Date? = null
    var endDate: Date? = null
}
