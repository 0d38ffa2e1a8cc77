package cz.jalmevel.et_kutils.defects

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/** Defects to and from JSON (fragment arguments, stored drafts, the defects API). */
class DefectConvertors {
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val adapter = moshi.adapter<List<Defect>>(Types.newParameterizedType(List::class.java, Defect::class.java))

    fun defectsToJson(defects: List<Defect>): String = adapter.toJson(defects)

    /** Null or blank text gives an empty list. */
    fun defectsFromJson(json: String?): List<Defect> {
        if (json.isNullOrBlank()) return emptyList()
        return adapter.fromJson(json) ?: emptyList()
    }
}
