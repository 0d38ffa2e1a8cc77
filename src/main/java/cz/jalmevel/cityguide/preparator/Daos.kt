/*
 * Room access to the imported content. SectionDao and ItemDao read sections and items with their
 * relations as LiveData, which emits again when the underlying tables change. ImportDao swaps the
 * whole content in one transaction and carries over the hidden flag of items that the user hid.
 * ImportedContent collects the rows of one import before that write.
 */
package cz.jalmevel.cityguide.preparator

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull

@Dao
interface SectionDao {
    @Transaction
    @Query("SELECT * FROM section WHERE guid = :guid")
    fun loadBriefByGuid(guid: Long): LiveData<SectionBrief?>

    @Transaction
    @Query("SELECT * FROM section WHERE guid = :guid")
    fun loadFullByGuid(guid: Long): LiveData<SectionFull>

    /** The section, its sub-sections and the sub-sections of those (a list with header sections). */
    @Transaction
    @Query("SELECT * FROM section WHERE guid = :guid OR sectionSection = :guid OR sectionSection IN (SELECT guid FROM section WHERE sectionSection = :guid) ORDER BY position")
    fun loadFullWithChildren(guid: Long): LiveData<List<SectionFull>>

    /**
     * Hidden sections are left out; rows that share a position come in no defined order. The same
     * holds for the tabbar query.
     */
    @Transaction
    @Query("SELECT * FROM section WHERE showOnDashboard = 1 AND hidden = 0 ORDER BY position")
    fun loadDashboard(): LiveData<List<SectionBrief>>

    @Transaction
    @Query("SELECT * FROM section WHERE showInTabbar = 1 AND hidden = 0 ORDER BY position")
    fun loadTabbar(): LiveData<List<SectionBrief>>

    /** The first shown section whose url starts with the prefix (e.g. cityguide://noticeboard). */
    @Transaction
    @Query("SELECT * FROM section WHERE url LIKE :prefix || '%' AND hidden = 0 ORDER BY position LIMIT 1")
    fun loadBriefByUrlPrefix(prefix: String): LiveData<SectionBrief?>
}

@Dao
interface ItemDao {
    /**
     * Returns nothing and runs at once, so the caller must call it off the main thread unless
     * main-thread queries are allowed. The flag it sets survives later imports through replaceAll.
     */
    @Query("UPDATE item SET hidden = :hidden WHERE guid = :guid")
    fun setHidden(guid: Long, hidden: Boolean)

    @Transaction
    @Query("SELECT * FROM item WHERE guid = :guid")
    fun loadFullByGuid(guid: Long): LiveData<ItemFull?>

    /**
     * Rows come ordered by position, not in the order of urls; an empty list matches no rows.
     */
    @Transaction
    @Query("SELECT * FROM item WHERE url IN (:urls) ORDER BY position")
    fun loadFullByUrls(urls: List<String>): LiveData<List<ItemFull>>

    /** Every shown item (search, the debug HTML screen). */
    @Transaction
    @Query("SELECT * FROM item WHERE hidden = 0 ORDER BY position")
    fun loadAllFull(): LiveData<List<ItemFull>>
}

/** Writes a whole imported content database (replacing the previous one) in one transaction. */
@Dao
abstract class ImportDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertSections(sections: List<Section>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertItems(items: List<Item>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAttributes(attributes: List<Attribute>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertContacts(contacts: List<Contact>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertDates(dates: List<ItemDate>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertControls(controls: List<Control>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertOptions(options: List<Option>)

    /**
     * Must be read while the old rows still exist, which is why replaceAll calls it before any
     * delete.
     */
    @Query("SELECT guid FROM item WHERE hidden = 1")
    abstract fun hiddenItemGuids(): List<Long>

    @Query("DELETE FROM section")
    abstract fun deleteSections()

    @Query("DELETE FROM item")
    abstract fun deleteItems()

    @Query("DELETE FROM attribute")
    abstract fun deleteAttributes()

    @Query("DELETE FROM contact")
    abstract fun deleteContacts()

    @Query("DELETE FROM item_date")
    abstract fun deleteDates()

    @Query("DELETE FROM control")
    abstract fun deleteControls()

    @Query("DELETE FROM control_option")
    abstract fun deleteOptions()

    /** Items the user swiped away stay hidden after a new import. */
    @Transaction
    open fun replaceAll(content: ImportedContent) {
        // Taken as a set for fast lookups in the loop below.
        val hidden = hiddenItemGuids().toSet()
        // All seven tables are emptied, so nothing from the previous import stays.
        deleteOptions()
        deleteControls()
        deleteDates()
        deleteContacts()
        deleteAttributes()
        deleteItems()
        deleteSections()
        // Matching is by guid and changes the passed content in place. An item hidden before that
        // appears again in the new content is stored hidden; guids absent from the new content are
        // dropped.
        content.items.forEach { if (hidden.contains(it.guid)) it.hidden = true }
        // If any insert throws, the transaction rolls back, including the deletes, and the
        // previous content stays.
        insertSections(content.sections)
        insertItems(content.items)
        insertAttributes(content.attributes)
        insertContacts(content.contacts)
        insertDates(content.dates)
        insertControls(content.controls)
        insertOptions(content.options)
    }
}

/** Everything one import brings, ready to be written by ImportDao.replaceAll. */
class ImportedContent {
    /**
     * Filled in document order during conversion; read only by replaceAll.
     */
    val sections = ArrayList<Section>()
    val items = ArrayList<Item>()
    val attributes = ArrayList<Attribute>()
    val contacts = ArrayList<Contact>()
    val dates = ArrayList<ItemDate>()
    val controls = ArrayList<Control>()
    val options = ArrayList<Option>()
}
