/*
 * Builds the e-shop profile screen as a list of widgets, choosing the content by whether NiaPrefs
 * holds a stored identity token result. Without one, it shows a sign-in notice and a button that
 * opens the registration dialog. With one, it adds a row for each user field that is present
 * (name, email, birth date, address) and a logout button. A further delete-payments button appears
 * only for one particular provider base URL. The list is rebuilt from scratch on every showData
 * call and passed to the adapter in a single update at the end.
 */
package cz.jalmevel.cityguide.fragment

import android.content.DialogInterface
import android.view.Gravity
import android.view.ViewGroup
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.RC
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.NiaPrefs
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.EtColorRes
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.showYesNoDialog
import cz.jalmevel.et_kutils.toDate
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget

class EshopProfilFragment : BaseDynamicWidgetFragmentV2(false) {

    /**
     * The base implementation runs first, then a fresh list replaces whatever the adapter showed
     * before, so each call reflects the current NiaPrefs state.
     */
    override fun showData() {
        super.showData()
        val list = MyDynamicWidgetListModel()

        // A null token result is treated as signed out.
        if (NiaPrefs.getNiaJWTTokenRes() == null) {
            list.add(W.baseTextWidget("Pro přehled položek/poplatků je potřeba přihlášení přes narodní identitu občana.").apply {
                paddingTopPx = getDp(32)
                gravity = Gravity.CENTER
            })

            list.add(RoundedButtonWidget().apply {
                // The fill colour comes from the fragment's context, so it is null when the
                // fragment has no context; the text colour uses appContext and is always resolved.
                fillColor = context?.getThemeColor(R.attr.colorPrimary)
                textColor = appContext.getETColor(R.color.white)
                heightPx = getDp(50)
                widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                roundRadiusPx = getDp(30f)
                paddingBottomPx = getDp(24)
                text = "Přihlásit"
                setOnClickListener {
                    // The dialog is attached to childFragmentManager, so it belongs to this
                    // fragment.
                    EshopRegistrationFragment.showDialog(childFragmentManager)
                }
            })
        } else {
            // The value is read again here instead of being reused from the check above, so its
            // type stays nullable. Every field is reached through safe calls, and a null anywhere
            // in a chain leaves out that row.
            val item = NiaPrefs.getNiaJWTTokenRes()

            item?.user?.name?.let { name ->
                list.add(W.basicButtonWidget().apply {
                    iconUrl = "assets://obcanka"
                    tintColor = context?.getThemeColor(
                        R.attr.colorPrimary
                    )
                    hideArrow = true
                    textColor = EtColorRes(R.color.black)
                    title = name
                })
            }

            item?.user?.email?.let { email ->
                list.add(W.basicButtonWidget().apply {
                    iconUrl = "assets://obalka"
                    tintColor = context?.getThemeColor(
                        R.attr.colorPrimary
                    )
                    hideArrow = true
                    textColor = EtColorRes(R.color.black)
                    title = email
                })
            }

            item?.user?.dateOfBirth?.let { dateOfBirth ->
                list.add(W.basicButtonWidget().apply {
                    iconUrl = "assets://kalendar"
                    tintColor = context?.getThemeColor(
                        R.attr.colorPrimary
                    )
                    hideArrow = true
                    textColor = EtColorRes(R.color.black)
                    // The stored string is parsed with the e-shop pattern and reformatted for
                    // display; if parsing yields null, the row still appears with an empty title.
                    title =
                        dateOfBirth.toDate(FormatterUtils.FMT_YYYY_MM_DD_ESHOP)?.toString(
                            FormatterUtils.FMT_D_M_YYYY_NO_SPACE
                        ) ?: ""

                })
            }

            item?.user?.address?.let { address ->
                val street = if (address.thoroughfare?.isNotEmpty() == true) address.thoroughfare else address.area

                list.add(W.basicButtonWidget().apply {
                    iconUrl = "assets://mesto"
                    tintColor = context?.getThemeColor(
                        R.attr.colorPrimary
                    )
                    hideArrow = true
                    textColor = EtColorRes(R.color.black)
                    // For example, with an empty thoroughfare, area "Centrum", designator "12",
                    // post name "Město" and code "10000", the title reads "Centrum 12 " and then
                    // "Město, 10000" on a second line.
                    title= "${street ?: ""} ${address.locatorDesignator} \n${address.postName}, ${address.post_code}"

                })
            }

            list.add(RoundedButtonWidget().apply {
                fillColor = context?.getThemeColor(R.attr.colorPrimary)
                textColor = appContext.getETColor(R.color.white)
                heightPx = getDp(50)
                widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                roundRadiusPx = getDp(30f)
                paddingBottomPx = getDp(24)
                text = "Odhlásit"
                setOnClickListener {
                    // Only the Yes answer runs this block. Prefs and the pin are cleared before
                    // the screen is popped, so the next showData takes the signed-out branch.
                    context?.showYesNoDialog("Odhlášení", "Opravdu se chcete odhlásit?") { _: DialogInterface, _: Int ->
                        NiaPrefs.deleteAll()
                        CityguidePrefs.pin = null
                        toast("Odhlášeno")
                        activity?.onBackPressed()
                    }
                }
            })

            // Test-only controls, shown only against the demo service provider
            if (RC.nia.serviceProviderBaseUrl.contains("demo.provider.example")) {
                list.add(W.separatorWidget().apply {
                    backgroundColor = appContext.getETColor(R.color.grayDelimiter)
                })

                list.add(RoundedButtonWidget().apply {
                    fillColor = context?.getETColor(R.color.white)
                    textColor = appContext.getETColor(R.color.grayDelimiter)

                    heightPx = getDp(50)
                    widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                    roundRadiusPx = getDp(30f)
                    strokeColor = appContext.getETColor(R.color.grayDelimiter)
                    strokeWidthPx = getDp(1)
                    paddingTopPx = getDp(24)
                    paddingBottomPx = getDp(24)
                    text = "Smazat platby"
                    setOnClickListener {
                        // What happens on confirmation is left to DeletePaymentsListener, which
                        // receives this fragment and the current receiver.
                        context?.showYesNoDialog(
                            "Smazat platby",
                            "Opravdu se chcete smazat veškeré platby pro testovací účely?",
                            DeletePaymentsListener(this@EshopProfilFragment, this)
                        )
                    }
                })
            }
        }
        // The adapter gets the whole list in one call, once every branch has finished adding rows.
        w.adapter?.updateData(list)
    }

    override var sectionTitle: String = "Eshop - profil"

}
