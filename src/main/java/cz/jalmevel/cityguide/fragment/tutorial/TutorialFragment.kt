/*
 * Builds one onboarding page as a list of dynamic widgets, chosen by the page type and the
 * optional strings stored in the fragment arguments. The companion factory writes those arguments.
 * The widget provider's loadData reads the type back and sends control to one of three builders:
 * the notification page, the colour-style picker, or the plain text and image page. Each builder
 * assembles a MyDynamicWidgetListModel and hands it to the provider's adapter. The notification
 * path keeps appending to that same list once its remote configuration arrives, and the colour
 * page saves its choice to CityguidePrefs and then restarts the app.
 */
package cz.jalmevel.cityguide.fragment.tutorial

import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.config.OnBoardingPageType
import cz.jalmevel.cityguide.fragment.BaseDynamicWidgetFragmentV2
import cz.jalmevel.cityguide.model.NotifBody
import cz.jalmevel.cityguide.preparator.CityguidePreparatorRepository
import cz.jalmevel.cityguide.repository.NotificationRepository
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.NotificationUtils
import cz.jalmevel.cityguide.utils.etDimen
import cz.jalmevel.cityguide.widget.IAnswerDelegate
import cz.jalmevel.cityguide.widget.RadioButtonWidget
import cz.jalmevel.cityguide.widget.TutorialImageWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

class TutorialFragment : BaseDynamicWidgetFragmentV2() {

    // ******************* PUBLIC

    companion object {

        /**
         * Keys under which newInstance stores arguments and the page builders read them back, so
         * the writer and the readers must use these same constants.
         */
        const val BUNDLE_TITLE = "BUNDLE_TITLE"
        const val BUNDLE_TEXT = "BUNDLE_TEXT"
        const val BUNDLE_ACC_TEXT = "BUNDLE_ACC_TEXT"
        const val BUNDLE_IMAGE_RES_NAME = "BUNDLE_IMAGE_RES_NAME"
        const val BUNDLE_TYPE = "BUNDLE_TYPE"

        /**
         * Only non-null strings are stored, so an absent argument reads back as null and selects
         * the layout branch in showData. For example, a title and text with no imageResName give
         * the centred text page. The page type is always stored and defaults to DEFAULT.
         */
        fun newInstance(
            title: String? = null,
            text: String? = null,
            imageResName: String? = null,
            onBoardingPageType: OnBoardingPageType = OnBoardingPageType.DEFAULT,
            accessibilityText: String? = null
        ): TutorialFragment {
            return TutorialFragment().apply {
                val args = Bundle()
                if (title != null) {
                    args.putString(BUNDLE_TITLE, title)
                }

                args.putSerializable(BUNDLE_TYPE, onBoardingPageType)

                if (text != null) {
                    args.putString(BUNDLE_TEXT, text)
                }
                if (accessibilityText != null) {
                    args.putString(BUNDLE_ACC_TEXT, accessibilityText)
                }
                if (imageResName != null) {
                    args.putString(BUNDLE_IMAGE_RES_NAME, imageResName)
                }
                arguments = args
            }
        }
    }

    override fun prepareNavigation(activity: FragmentActivity) {

    }

    /**
     * Widget provider that drives this page: it creates the adapter, and its loadData decides
     * which builder fills that adapter.
     */
    override val w: BaseWidgetProvider2 = object : BaseWidgetProvider2() {
        override fun createAdapter(): MyDynamicWidgetRecyclerAdapter {
            // activity!! requires the fragment to be attached when the adapter is created,
            // otherwise this throws.
            return MyDynamicWidgetRecyclerAdapter(activity!!, MyMapperContext())
        }

        override fun initAdditional() {
            super.initAdditional()
            scrollBarHeight = getDp(0)
        }

        override fun loadData() {
            super.loadData()
            // as? yields null when the argument is missing or has another type, and that null
            // falls through to the plain showData(null) branch.
            val type = arguments?.getSerializable(BUNDLE_TYPE) as? OnBoardingPageType
            if (type == OnBoardingPageType.NOTIFICATION) {
                val liveData = NotificationRepository().notificationConfig()
                // For notification pages the config is fetched first, and showData runs only when
                // the result carries data, so a finished request with null data renders nothing
                // here.
                observeOnceWhenFinished(liveData, this@TutorialFragment) {
                    if (it.data != null) {
                        this@TutorialFragment.showData(it.data)
                    }
                }
            } else if (type == OnBoardingPageType.COLORS) {
                this@TutorialFragment.showColorsData()
            } else {
                this@TutorialFragment.showData(null)
            }
        }
    }

    fun showColorsData() {
        val list = MyDynamicWidgetListModel()

        val title = arguments?.getString(BUNDLE_TITLE)
        val text = arguments?.getString(BUNDLE_TEXT)

        if (title != null) {
            TextWidget().apply {
                paddingTopPx = getDp(32)
                typeface = Typeface.BOLD
                this.text = title
                textSize = etDimen(R.dimen.text_bigger)
            }.also { list += it }
        }

        if (text != null) {
            TextWidget().apply {
                this.text = text
                textSize = etDimen(R.dimen.text_normal)
            }.also { list += it }
        }

        // Created before the radio widget so that its delegate can capture this button and enable
        // it on the first selection.
        val button = RoundedButtonWidget()

        val colorsWidget = RadioButtonWidget("colowrsWidget").apply {
            choices = listOf(
                RadioButtonWidget.Answer().apply {
                    this.text = "Základní barevné zobrazení"
                    // The initial selection mirrors the stored preference: with useBWStyle false
                    // the first answer is checked, and with true the second one is.
                    checked = !CityguidePrefs.useBWStyle
                },
                RadioButtonWidget.Answer().apply {
                    this.text = "Černobílé zobrazení"
                    checked = CityguidePrefs.useBWStyle
                }
            )

            delegate = object : IAnswerDelegate {
                override fun fireInputResult(widget: RadioButtonWidget) {
                    button.enable = true
                }

                override fun fireIntroductionInputResult(widget: RadioButtonWidget) {
                }

            }
            showStats = false
        }

        button.apply {
            // The button stays disabled until the radio widget reports a selection through its
            // delegate. Re-saving the current style requires picking an option first.
            enable = false
            widthPx = ViewGroup.LayoutParams.MATCH_PARENT
            this.text = "Uložit změny"

            textColor = getThemeColor(appContext, R.attr.primaryEtColor)
            strokeColor = getThemeColor(appContext, R.attr.primaryEtColor)
            strokeWidthPx = getDp(1)

            // The saved style takes effect through restartApp, and the cast requires this fragment
            // to be hosted by MainActivity.
            setOnClickListener {
                // Exactly one choice starts checked, because the two answers' checked flags are
                // complements. So first() finds a match unless the choices list is replaced.
                val checked = colorsWidget.choices?.first { it.checked }
                // The choice is read back by its label, so this literal must match the second answer's
                // text exactly. If they differ, black-and-white is never saved.
                CityguidePrefs.useBWStyle = checked?.text == "Černobílé zobrazení"
                (activity as MainActivity).restartApp()
            }
        }

        list += colorsWidget
        list += button

        // The adapter is nullable, so if the provider has not created it yet, the list is not
        // shown.
        w.adapter?.updateData(list)
    }

    fun showData(notifBody: NotifBody? = null) {
        // The base showData runs before the list is built, and the list below then replaces the
        // adapter content.
        super.showData()

        val title = arguments?.getString(BUNDLE_TITLE)
        val text = arguments?.getString(BUNDLE_TEXT)
        val accText = arguments?.getString(BUNDLE_ACC_TEXT)
        val imageRes = arguments?.getString(BUNDLE_IMAGE_RES_NAME)

        val type = arguments?.getSerializable(BUNDLE_TYPE) as? OnBoardingPageType

        val list = MyDynamicWidgetListModel()

        // Notification pages show the title and text, and then addNotification appends the
        // settings asynchronously. The update at the end of this method therefore first shows only
        // the title and text.
        if (type == OnBoardingPageType.NOTIFICATION) {
            if (title != null) {
                TextWidget().apply {
                    paddingTopPx = getDp(32)
                    typeface = Typeface.BOLD
                    this.text = title
                    textSize = etDimen(R.dimen.text_bigger)
                }.also { list += it }
            }

            if (text != null) {
                TextWidget().apply {
                    this.text = text
                    textSize = etDimen(R.dimen.text_normal)
                }.also { list += it }
            }

            addNotification(list, notifBody)

        } else {
            // The layout depends on which arguments are present. Text without an image gives
            // centred text, any image gives the image widget (whose text may be null), and neither
            // gives a lone title.
            if (imageRes == null && text != null) {
                if (title != null) {
                    TextWidget().apply {
                        paddingTopPx = getDp(32)
                        gravity = Gravity.CENTER
                        typeface = Typeface.BOLD
                        this.text = title
                        textSize = etDimen(R.dimen.text_bigger)
                    }.also { list += it }
                }

                TextWidget().apply {
                    gravity = Gravity.CENTER
                    this.text = text
                    textSize = etDimen(R.dimen.text_normal)
                    weight = 1
                }.also { list += it }

                // A fixed 140dp spacer closes both non-notification layouts, and the notification
                // list ends with the same spacer.
                SpaceWidget().apply {
                    heightPx = getDp(140)
                }.also { list += it }

            } else if (imageRes != null) {
                if (title != null) {
                    TextWidget().apply {
                        paddingTopPx = getDp(32)
                        gravity = Gravity.CENTER
                        typeface = Typeface.BOLD
                        this.text = title
                        textSize = etDimen(R.dimen.text_bigger)
                    }.also { list += it }
                }

                val image = Icon(imageRes)

                TutorialImageWidget().apply {
                    this.icon = image
                    this.text = text
                    this.accessibilityText = accText
                    weight = 1
                }.also { list += it }

                SpaceWidget().apply {
                    heightPx = getDp(140)
                }.also { list += it }

            } else {
                TextWidget().apply {
                    paddingTopPx = getDp(32)
                    gravity = Gravity.CENTER
                    typeface = Typeface.BOLD
                    // An empty string keeps the title widget in place when the page carries no
                    // strings at all.
                    this.text = title ?: ""
                    textSize = etDimen(R.dimen.text_bigger)
                }.also { list += it }

            }
        }

        w.adapter?.updateData(list)
    }

    fun addNotification(list: MyDynamicWidgetListModel, notifBody: NotifBody?) {
        // Each emission of updateContentUrlLiveData triggers a fresh config request. Results are
        // appended to the list passed in, which already holds the title and text widgets.
        val liveData = CityguidePreparatorRepository().updateContentUrlLiveData

        liveData.observe(this) { updateUrl ->
            val liveData = NotificationRepository().notificationConfig()

            observeOnceWhenFinished(liveData, this) {
                // LOADING and SUCCESS toggle the provider's loading indicator. Any other status
                // adds a fallback message instead of the settings.
                if (it.status == Status.LOADING) {
                    w.showLoading()
                } else if (it.status == Status.SUCCESS) {
                    w.hideLoading()

                    // Only three keys are handled and any other key is skipped. A value that is
                    // not a Map reaches the builders as null.
                    for ((k, v) in c.settingsCategories.map) {
                        when (k) {
                            "notifikace" -> addNotifications(list, v as? Map<String, String>)
                            "notifikace_fb" -> {
                                // The FB section needs the body passed down from loadData and is
                                // skipped when that body is null.
                                notifBody?.let {
                                    NotificationUtils.addNotificationsFB(list, null, it, requireActivity(), sectionColor)
                                }
                            }
                            "notifikace_pisek" -> addNotificationsPisek(list, v as? Map<String, String>)
                        }
                    }

                    SpaceWidget().apply {
                        heightPx = getDp(140)
                    }.also { list += it }
                } else {
                    list.add(W.baseTextWidget("Nepodařilo se načíst notifikace, pro nastavení notifikací přejděte do sekce nastavení."))
                }

                // The list is pushed to the adapter after every result, including LOADING.
                w.adapter?.updateData(list)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun addNotificationsPisek(list: MyDynamicWidgetListModel, notificationsMap: Map<String, String>?) {

    }

    /**
     * Does nothing when the fragment is detached, since the utility needs the activity.
     */
    private fun addNotifications(list: MyDynamicWidgetListModel, notificationsMap: Map<String, String>?) {
        activity?.let {
            NotificationUtils.addNotifications(list, notificationsMap, it, sectionColor)
        }
    }
}
