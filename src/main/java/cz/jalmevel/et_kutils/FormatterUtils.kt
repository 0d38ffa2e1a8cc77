/*
 * Formats dates to text, parses text back to dates, and formats amounts as currency, reusing
 * formatters kept in two in-memory maps so that each key builds its formatter only once. Date
 * formatting and parsing share one map, so a formatter built by dateToString is reused by
 * stringToDate for the same pattern and locale. A null date or amount gives an empty string, and a
 * null date string gives null, without any formatter being touched.
 */
package cz.jalmevel.et_kutils

import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Date
import java.util.HashMap
import java.util.Locale

object FormatterUtils {
    /**
     * The constants are SimpleDateFormat patterns. For example, EEEE is the full day name, MMM is
     * the short month name and MMMM is the full month name.
     */
    val FMT_DAY_SHORT_NAME              = "EEE"
    val FMT_DAY_FULL_NAME               = "EEEE"
    val FMT_MONTH_FULL_NAME             = "MMMM"
    val FMT_DD_MM_YYYY                  = "dd.MM.yyyy"
    val FMT_DD_MMM_YYYY                 = "dd. MMM. yyyy"
    val FMT_D_MMM_YYYY                  = "d. MMM. yyyy"
    val FMT_D_MMM                       = "d. MMM."
    /**
     * Joins to "EE dd.MM.yyyy", which is a short day name followed by the numeric date.
     */
    val FMT_DSN_DD_MM_YYYY              = "EE " + FMT_DD_MM_YYYY
    val FMT_DFN_DD_MM_YYYY              = "${FMT_DAY_FULL_NAME} ${FMT_DD_MM_YYYY}"
    val FMT_DFN_DD_MMMM_YYYY            = "${FMT_DAY_FULL_NAME} dd.MMMM yyyy"
    val FMT_DD_MMMM_YYYY                = "dd.MMMM yyyy"
    val FMT_DD_MMMM                     = "dd.MMMM"
    val FMT_D_MMMM                      = "d.MMMM"
    val FMT_HH_MM_SS                    = "HH:mm:ss"
    val FMT_HH_MM                       = "HH:mm"
    val FMT_H_MM                        = "H:mm"
    val FMT_EEEE_D_MMMM_YYYY_HH_MM      = "EEEE d. MMMM yyyy HH:mm"
    val FMT_EEEE_DD_MMMM_YYYY_HH_MM     = "EEEE dd. MMMM yyyy HH:mm"
    val FMT_EEEE_DD_MMMM_YYYY_H_MM      = "EEEE dd. MMMM yyyy H:mm"
    val FMT_EEEE_DD_MMMM_YYYY_PIPE_H_MM = "EEEE dd. MMMM yyyy | H:mm"
    val FMT_EEEE_DD_MMMM_PIPE_H_MM      = "EEEE dd. MMMM | H:mm"
    val FMT_EEEE_DD_MMMM_YYYY           = "EEEE dd. MMMM yyyy"
    val FMT_EEEE_D_MMMM_YYYY            = "EEEE d. MMMM yyyy"
    val FMT_EEEE_D_MMMM_YYYY_PIPE_H_MM  = "EEEE d. MMMM yyyy | H:mm"
    val FMT_EEEE_D_MMM_YYYY             = "EEEE d. MMM yyyy"
    val FMT_EEEE_D_MMM_YYYY_PIPE_H_MM   = "EEEE d. MMM yyyy | H:mm"
    val FMT_EEEE_D_MMM                  = "EEEE d. MMM"
    val FMT_EEEE_D_MMM_PIPE_H_MM        = "EEEE d. MMM | H:mm"
    val FMT_EEEE_D_MMMM_PIPE_H_MM       = "EEEE d. MMMM | H:mm"
    val FMT_EEEE_DD_MMMM                = "EEEE dd. MMMM"
    val FMT_EEEE_D_MMMM                 = "EEEE d. MMMM"
    val FMT_D_MMM_PIPE_H_MM             = "d. MMM. | H:mm"
    val FMT_D_MMM_YYYY_PIPE_H_MM        = "d. MMM. yyyy | H:mm"
    val FMT_DD_MMM_YYYY_HH_MM           = "dd. MMM. yyyy HH:mm"
    val FMT_DD_MM_YYYY_HH_MM_SS         = "dd.MM.yyyy HH:mm:ss"
    val FMT_D_M_YYYY_HH_MM_SS           = "d.M.yyyy HH:mm:ss"
    val FMT_EEEE_D_M_YYYY_HH_MM         = "EEEE d.M.yyyy HH:mm"
    val FMT_EEEE_HH_MM                  = "EEEE HH:mm"
    val FMT_D_M_YYYY_HH_MM              = "d.M.yyyy HH:mm"
    val FMT_YYYY_MM_DD                  = "yyyy-MM-dd"
    val FMT_DD_M_YYYY                   = "dd.M.yyyy"
    val FMT_D_M_YYYY                    = "d. M. yyyy"
    val FMT_D_M_YYYY_NO_SPACE           = "d.M.yyyy"
    /**
     * Holds the same pattern as FMT_YYYY_MM_DD, so both constants share one cached formatter for a
     * given locale.
     */
    val FMT_YYYY_MM_DD_ESHOP            = "yyyy-MM-dd"
    val FMT_EEEE_D_M_YYYY               = "EEEE d. M. yyyy"

    // Cache of date formatters keyed by pattern followed by locale
    val formaterHm: HashMap<String, SimpleDateFormat> by lazy{ hashMapOf<String, SimpleDateFormat>() }

    /**
     * The cache key joins the pattern with Locale.toString(). For example, "dd.MM.yyyy" with
     * Locale("cs", "CZ") gives "dd.MM.yyyycs_CZ".
     */
    fun dateToString(date: Date?, pattern: String, forceLocal: Locale = Locale.getDefault()): String{
        var ret = ""
        if(date != null){
            if(formaterHm.containsKey("$pattern$forceLocal")){
                formaterHm["$pattern$forceLocal"]?.format(date)?.let{ ret = it }
            }
            else{
                // The new formatter is stored before it formats, so the next call with the same
                // key takes the cached branch.
                val formatter = SimpleDateFormat(pattern, forceLocal)
                formaterHm["$pattern$forceLocal"] = formatter
                formatter.format(date)?.let{ ret = it }
            }
        }
        return ret
    }

    /**
     * A ParseException from SimpleDateFormat.parse propagates to the caller when the text does not
     * match the pattern. A null dateStr returns null without parsing.
     */
    @Throws(ParseException::class)
    fun stringToDate(dateStr: String?, pattern: String, forceLocal: Locale = Locale.getDefault()): Date?{
        var ret: Date? = null
        if(dateStr != null){
            if(formaterHm.containsKey("$pattern$forceLocal")){
                ret = formaterHm["$pattern$forceLocal"]?.parse(dateStr)
            }
            else{
                val formatter = SimpleDateFormat(pattern, forceLocal)
                formaterHm["$pattern$forceLocal"] = formatter
                ret = formatter.parse(dateStr)
            }
        }
        return ret
    }

    // Cache of currency formatters keyed by currency code followed by fraction digits
    val formaterNumberHm: HashMap<String, NumberFormat> by lazy{ hashMapOf<String, NumberFormat>() }

    /**
     * The cache key joins the currency code and the digits, for example "CZK2". The locale is not
     * part of the key, so the default locale in force when a key is first seen shapes later
     * results for that key.
     */
    fun amountToString(amount: Double?, currencyCode: String = "CZK", digits: Int = 2): String {
        var ret = ""
        if(amount != null){
            if(formaterNumberHm.containsKey("$currencyCode$digits")){
                formaterNumberHm["$currencyCode$digits"]?.format(amount)?.let{ ret = it }
            }
            else{
                // This takes the currency instance for the current default locale, so symbol
                // placement and separators follow that locale.
                val formatter = NumberFormat.getCurrencyInstance()
                formatter.maximumFractionDigits = digits
                // Currency.getInstance throws IllegalArgumentException for an unknown code. The
                // throw comes before the map write, so nothing is cached for that key.
                formatter.currency = Currency.getInstance(currencyCode)
                formaterNumberHm["$currencyCode$digits"] = formatter
                formatter.format(amount)?.let{ ret = it }
            }
        }
        return ret
    }
}
