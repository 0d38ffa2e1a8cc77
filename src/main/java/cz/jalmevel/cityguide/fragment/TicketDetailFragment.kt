/*
 * Shows one ticket as a list of dynamic widgets and, in profi mode, offers editing, closing and
 * commenting on it. Arguments carry either a ticket ID or a parcelled Ticket, plus a profi flag
 * and optional categories. onActivityCreated posts these into TicketDetailViewModel, whose ticket
 * LiveData drives showData, which rebuilds the whole widget list and replaces the adapter's data.
 * The view model's loading and error LiveData drive the spinner and an OK dialog. sendStatus
 * pushes a status change through TicketRepository and, on success, feeds the returned ticket back
 * into the arguments and the view model, so the screen redraws through the same observer.
 */
package cz.jalmevel.cityguide.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.repository.TicketRepository
import cz.jalmevel.cityguide.viewModel.BaseViewModelFactory
import cz.jalmevel.cityguide.viewModel.MPError
import cz.jalmevel.cityguide.viewModel.TicketDetailViewModel
import cz.jalmevel.cityguide.widget.SlideWidget
import cz.jalmevel.cityguide.widget.TicketCommentWidget
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_gallery.PhotoPagerFragment
import cz.jalmevel.et_kutils.ColorsUtils
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.FormatterUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.showYesNoDialog
import cz.jalmevel.et_kutils.toString
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.tickets.Ticket
import cz.jalmevel.et_kutils.tickets.TicketCategory
import cz.jalmevel.et_kutils.tickets.TicketDraft
import cz.jalmevel.et_kutils.tickets.TicketStatus
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.RoundedButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import org.jetbrains.anko.selector

class TicketDetailFragment : BaseDynamicWidgetFragmentV2(false) {

    companion object {
        const val TICKET_ID: String = "TICKET_ID"
        const val TICKET: String = "TICKET"
        const val PROFI: String = "PROFI"
        const val CATS: String = "CATS"

        /**
         * Only TICKET_ID is stored, so PROFI reads as false in showData and the edit, close and
         * internal-comment sections stay hidden.
         */
        fun newInstance(ticketId: String): TicketDetailFragment {
            val fragment = TicketDetailFragment()
            val args = Bundle()
            args.putString(TICKET_ID, ticketId)
            fragment.arguments = args
            return fragment
        }

        /**
         * CATS is stored only when categories are given, and they are copied into an ArrayList
         * because the Bundle API takes that type. Without CATS, the edit button later passes an
         * empty list.
         */
        fun newInstance(item: Ticket, isProfi: Boolean = false, cats: List<TicketCategory>? = null): TicketDetailFragment {
            val fragment = TicketDetailFragment()
            val args = Bundle()
            args.putParcelable(TICKET, item)
            args.putBoolean(PROFI, isProfi)
            cats?.let {
                args.putParcelableArrayList(CATS, ArrayList(cats))
            }
            fragment.arguments = args
            return fragment
        }
    }

    var item: Ticket? = null
    /**
     * The ViewModel is created lazily through the factory and scoped to this fragment, so it
     * survives configuration changes and every access returns the same instance.
     */
    val ticketDetailViewModel by lazy { ViewModelProvider(this, BaseViewModelFactory { TicketDetailViewModel() }).get(TicketDetailViewModel::class.java) }
    /**
     * Assigned in onActivityCreated. It stays null unless the direct parent is
     * TicketProfiMapFragment, and then the refresh after a status change does nothing.
     */
    var mapParrentFragment: TicketProfiMapFragment? = null

    override fun prepareNavigation(activity: FragmentActivity) {
        // When nested in TicketProfiMapFragment, toolbar and navigation setup is skipped entirely.
        // Otherwise the host must be MainActivity, because the plain casts below throw
        // ClassCastException for any other activity.
        if (this.parentFragment is TicketProfiMapFragment) {

        } else {
            super.prepareNavigation(activity)
            (activity as? MainActivity)?.hideToolbar()
            (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, true)
            (activity as MainActivity).supportActionBar?.title = appContext.getString(R.string.detail)
            (activity as MainActivity).handleBottomNavigation(false)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        this.mapParrentFragment = (parentFragment as? TicketProfiMapFragment)
        // The section colours are assigned before super.onActivityCreated, so anything that call
        // does with them sees these values rather than the defaults.
        sectionColor = getThemeColor(appContext, R.attr.defaultSectionColor)
        if (c.computeStatusBarColorDetail) {
            sectionColorDark = ColorsUtils.darken(sectionColor, 12)
        }
        super.onActivityCreated(savedInstanceState)

        // The observer is bound to viewLifecycleOwner, so it detaches when the view is destroyed
        // and is registered again on the next view.
        this.ticketDetailViewModel.ticket?.observe(viewLifecycleOwner, {
            showData(it)
        })

        arguments?.getString(TICKET_ID)?.let {
            // postValue delivers on the main thread later. If both TICKET_ID and TICKET are
            // present, the two ticketId posts may merge, and only the later one (the parcelled
            // ticket's id) is delivered.
            ticketDetailViewModel.ticketId.postValue(it)
        }

        ticketDetailViewModel.loading.observe(viewLifecycleOwner, { isLoading->
            if (isLoading) {
                w.showLoading()
            } else {
                w.hideLoading()
            }
        })

        (arguments?.getParcelable<Ticket>(TICKET))?.let {
            // A parcelled ticket is shown without waiting for any load, because posting it
            // triggers the ticket observer above, which calls showData.
            ticketDetailViewModel.ticket.postValue(it)
            ticketDetailViewModel.ticketId.postValue(it.id)
        }

        ticketDetailViewModel.error?.observe(viewLifecycleOwner) {
            // Null error values are ignored, so clearing the error LiveData shows no dialog.
            it?.let { showError(it) }
        }
    }

    fun showError(error: MPError) {
        // A missing title or subtitle is shown as an empty string rather than the text "null".
        context?.showOkDialog(error.title ?: "", error.subtitle ?: "")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pb = view.findViewById<ProgressBar>(R.id.progressBar)
        // Tints the spinner with the section colour. findViewById is typed as non-null here, so a
        // layout without R.id.progressBar fails at this point.
        pb.indeterminateDrawable?.setColorFilter(sectionColor, android.graphics.PorterDuff.Mode.SRC_IN )
    }

    /**
     * Hides the toolbar and replaces the activity's R.id.container with the photo pager. The
     * transaction is added to the back stack so Back returns to this detail.
     * commitAllowingStateLoss lets the commit run even after state was saved, at the risk of being
     * lost on restore.
     */
    fun getOpenGalleryClickListener(photos: ArrayList<PhotoPagerFragment.Photo>, selectedPhotoId: Long): View.OnClickListener {
        return View.OnClickListener {
            (activity as? MainActivity)?.hideToolbar()
            val photoPager = PhotoPagerFragment.newInstance(photos, selectedPhotoId, true)
            activity?.supportFragmentManager?.beginTransaction()?.addToBackStack("PhotoPagerFragment")?.replace(R.id.container, photoPager, "PhotoPagerFragment")?.commitAllowingStateLoss()
        }
    }

    /**
     * Each call builds a fresh widget list from scratch and hands it to the adapter, so partial
     * updates are never made. A null ticket only resets the toolbar title and leaves the current
     * list in place.
     */
    fun showData(ticket: Ticket?) {
        // A missing PROFI key reads as false, which is the non-profi layout.
        val profi = arguments?.getBoolean(PROFI) == true

        if (this.parentFragment is TicketProfiMapFragment) {

        } else {
            (activity as MainActivity).supportActionBar?.title = appContext.getString(R.string.detail)
        }

        ticket?.let { ticket->
            val settings = this.ticketDetailViewModel.ticketSettings
            val data = MyDynamicWidgetListModel()

            // The first image becomes the header image. Gallery photos get ids equal to their
            // index, so the header opens the pager at id 0, which is that same first image.
            val mainImage: String? = ticket.images?.firstOrNull()
            val slidePhotos = ArrayList<PhotoPagerFragment.Photo>()
            ticket.images?.forEachIndexed { i, photoURI ->
                val photo = PhotoPagerFragment.Photo()
                photo.id = i.toLong()
                photo.url = photoURI
                slidePhotos.add(photo)
            }

            mainImage?.let {
                val img = W.detailImageWidget(it, ImageView.ScaleType.CENTER_CROP)
                img.setOnClickListener(getOpenGalleryClickListener(slidePhotos,0))
                img.setAccessibilityClickText(getString(R.string.access_show_gallery))
                data.add(img)
            }

            TextWidget().apply {
                setText(ticket.title ?: appContext.getString(R.string.detail) )
                setTextSize(appContext.resources.getDimension(R.dimen.text_biggest))
                setAccessibilityIsHeader(true)
                data.add(this)
            }

            TextWidget().apply {
                setPaddingTopPx(0)
                // The creation date is shown formatted with FMT_EEEE_D_M_YYYY.
                setText(ticket.created.toString(FormatterUtils.FMT_EEEE_D_M_YYYY))
                setTypeface(Typeface.BOLD)
                textSize = getDp(18f)
                data.add(this)
            }



            // Edit and close are offered only in profi mode, each gated by its own settings flag. A
            // null settings or null flag hides them.
            if (profi) {
                if (settings?.allowEditTickets == true) {

                    W.basicButtonWidget().apply {
                        setIconUrl("assets://edit")
                        hideArrow = false
                        tintColor = getThemeColor(appContext, R.attr.primaryEtColor)
                        textColor = getThemeColor(appContext, R.attr.gray_darker)
                        setTitle("Upravit ticket")
                        setOnClickListener {
                            // Categories are read from the arguments at click time. If they are
                            // absent, the edit screen gets an empty list.
                            val cats = this@TicketDetailFragment.arguments?.getParcelableArrayList<TicketCategory>(CATS)
                            navigator?.navigate(TicketCreateFragment.newInstanceForProfiEdit(ticket, cats ?: emptyList()) )
                        }
                        data.add(this)
                    }
                }

                // The close button disappears once the status is CLOSED. If
                // closeTicketCommentPhoto is on, closing goes through the comment dialog.
                // Otherwise a yes/no confirmation calls sendStatus with CLOSED, and a ticket
                // without an id does nothing.
                if (ticket.ticketStatus() !== TicketStatus.CLOSED
                    && settings?.allowCloseTickets == true) {
                        W.basicButtonWidget().apply {
                            setIconUrl("assets://zatrzeno2")
                            hideArrow = false
                            tintColor = getThemeColor(appContext, R.attr.primaryEtColor)
                            textColor = getThemeColor(appContext, R.attr.gray_darker)
                            setTitle("Uzavřít ticket")
                            setOnClickListener {
                                if (settings?.closeTicketCommentPhoto == true) {
                                    TicketCommentDialogFragment.showDialog(this@TicketDetailFragment.childFragmentManager, true, true)
                                } else {
                                    context?.showYesNoDialog(
                                        "Uzavření závady",
                                        "Opravdu chcete uzavřít závadu?",
                                        action = { _, _ ->
                                            ticket.id?.let { sendStatus(it, TicketStatus.CLOSED) }
                                        })
                                }
                            }
                            data.add(this)
                        }
                }
            }

            W.basicButtonWidget().apply {
                // Icon, tint and title all come from ticketStatus(). A null status gives no tint
                // and an empty title.
                setIconUrl(ticket.ticketStatus()?.geIcon())

                hideArrow = true
                tintColor = ticket.ticketStatus()?.color
                textColor = getThemeColor(appContext, R.attr.gray_darker)

                textColor = getThemeColor(appContext, R.attr.gray_darker)
                setTitle(ticket.ticketStatus()?.text ?: "")

                data.add(this)
            }

            W.basicButtonWidget().apply {
                setIconUrl("assets://kategorie")

                hideArrow = true
                tintColor = getThemeColor(appContext, R.attr.primaryEtColor)
                textColor = getThemeColor(appContext, R.attr.gray_darker)

                setTitle(ticket.category?.name ?: "")
                data.add(this)
            }

            // The map row is added only when both coordinates are present. lets checks them again
            // when the row is clicked.
            if (ticket.longitude != null && ticket.latitude != null) {
                val titleResourceId = R.string.show_on_map
                val showLabel = appContext.getString(titleResourceId)

                val title = ticket.title ?: appContext.getString(R.string.target_kutils)

                W.basicButtonWidget().apply {

                    setIconUrl("assets://pin")
                    tintColor = getThemeColor(appContext, R.attr.primaryEtColor)
                    textColor = getThemeColor(appContext, R.attr.gray_darker)
                    setTitle(showLabel)
                    setAccessibilityClickText(getString(R.string.access_show_map))
                    setOnClickListener {
                        ticket.latitude.lets(ticket.longitude) { lat, long ->
                            showMap(lat, long, title)

                        }
                    }
                    data.add(this)
                }
            }

                TextWidget().apply {
                    setText(ticket.description ?: "")
                    textSize = getDp(18f)
                    data.add(this)
                }

                val slidePhotosArray = ArrayList<SlideWidget.SliderItem>()
                // The slider starts at index 1 because index 0 is already the header image. For
                // example, 3 images give a header plus a slider with ids 1 and 2, while 1 image
                // leaves the slider empty so it is not added. Every id was set in the loop above,
                // so the !! does not throw.
                for (i in 1 until slidePhotos.size) {

                    val url = slidePhotos[i].url
                    slidePhotosArray.add(
                        SlideWidget.SliderItem(
                            "",
                            "",
                            imagegRes = null,
                            url = url,
                            path = null,
                            getOpenGalleryClickListener(slidePhotos, slidePhotos[i].id!!)
                        )
                    )
                }

                if (slidePhotosArray.isNotEmpty()) {
                    W.slideWidget(slidePhotosArray).apply {
                        paddingTopPx = Defaults.paddingTop
                        paddingBottomPx = Defaults.paddingBottom
                        heightPx = getDp(100)
                        cornerRadiusPx = getDp(10f)
                        spaceBetwenImagesPx = Defaults.paddingRight
                        data.add(this)
                    }

                }


                data.add(W.detailHeaderSeparatorWidget())
                // Comments are split by the public flag. A comment whose flag is null matches
                // neither filter, so it appears in neither section.
                val internalComments = ticket.comments?.filter { it.public == false }
                val publicComments = ticket.comments?.filter { it.public == true }
                if (profi) {
                    data.add(W.detailHeaderWidget("Interní komentáře"))

                    // The placeholder text appears when internal comments are null or empty.
                    if (internalComments.isNullOrEmpty()) {
                        TextWidget().apply {
                            setText("Zatím zde nejsou žádné komentáře")
                            data.add(this)
                        }
                    }

                }

                if (profi) {
                    // This button opens the same comment dialog as the public-comment button, but
                    // passes false as the third argument where that one passes true.
                    RoundedButtonWidget().apply {
                        setFillColor(context?.let{ getThemeColor(it, R.attr.colorPrimary) })
                        setTextColor(getETColor(appContext, R.color.white))
                        heightPx = getDp(50)
                        paddingTopPx = getDp(4)
                        widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                        roundRadiusPx = getDp(30f)
                        paddingBottomPx = getDp(8)
                        setText("Přidat komentář")
                        setOnClickListener {
                            TicketCommentDialogFragment.showDialog(this@TicketDetailFragment.childFragmentManager, false, false)
                        }
                        data.add(this)
                    }
                }

                if (profi) {
                    // Comments are shown in the reverse of their list order. The long-click
                    // listener returns true, which consumes long presses on each comment.
                    internalComments?.reversed()?.forEach {
                        TicketCommentWidget(it.id).apply {
                            setLongClickListener { true }
                            paddingTopPx = getDp(4)
                            paddingBottomPx = getDp(2)
                            setBackgroundColor(getThemeColor(appContext, R.attr.commentMainBackground))
                            setComment(it)
                            data.add(this)
                        }
                    }

                    data.add(W.detailHeaderSeparatorWidget())

                }

                // The public header and its placeholder are shown in every mode. Adding public
                // comments also needs profi mode and allowPublicComments.
                data.add(W.detailHeaderWidget("Komentáře"))


                if (publicComments.isNullOrEmpty()) {
                    TextWidget().apply {
                        setText("Zatím zde nejsou žádné komentáře")
                        data.add(this)
                    }
                }


                if (profi && settings?.allowPublicComments == true) {
                    RoundedButtonWidget().apply {
                        setFillColor(context?.let{ getThemeColor(it, R.attr.colorPrimary) })
                        setTextColor(getETColor(appContext, R.color.white))
                        heightPx = getDp(50)
                        paddingTopPx = getDp(4)
                        widthPx = ViewGroup.LayoutParams.MATCH_PARENT
                        roundRadiusPx = getDp(30f)
                        paddingBottomPx = getDp(8)
                        setText("Přidat komentář")
                        setOnClickListener {
                            TicketCommentDialogFragment.showDialog(this@TicketDetailFragment.childFragmentManager, false, true)
                        }
                        data.add(this)
                    }
                }

                publicComments?.reversed()?.forEach {
                    TicketCommentWidget(it.id).apply {
                        setLongClickListener { true }
                        paddingTopPx = getDp(4)
                        paddingBottomPx = getDp(2)
                        setBackgroundColor(getThemeColor(appContext, R.attr.commentMainBackground))
                        setComment(it)
                        data.add(this)
                    }
                }

                //prida mezeru pod cely list
                W.detailHeaderSeparatorWidget().apply {
                    setMarginTopPx(getDp(10))
                    data.add(this)
                }

            // If the adapter is null, the freshly built list is dropped and nothing on screen
            // changes.
            w.adapter?.updateData(data)

        }
    }

    fun showCommentDialog(itemId: Long?, commentId: Long?) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Nový komentář")

        val viewInflated: View = LayoutInflater.from(context)
            .inflate(R.layout.dialog_edittext, (view as ViewGroup?), false)
        val input: EditText = viewInflated.findViewById(R.id.input)
        builder.setView(viewInflated)

        builder.setPositiveButton("Odeslat") { dialog, which ->
        }

        builder.setNegativeButton(
            R.string.cancel
        ) { dialog, which ->
            dialog.cancel()
        }

        builder.show()

    }


    /**
     * Only the status field of the draft is set. The observer uses viewLifecycleOwner, which
     * throws if this runs while the fragment has no view. LOADING shows the spinner; any other
     * result hides it first.
     */
    fun sendStatus(id: String, stat: TicketStatus) {
        TicketDraft().apply {
            status = stat.status
            TicketRepository.editProfiTickets(id, this)?.observe(viewLifecycleOwner, { resource->
                if (resource?.status == Status.LOADING) {
                    w.showLoading()
                } else {
                    w.hideLoading()

                    if (resource?.status == Status.SUCCESS) {
                        resource?.data?.body?.ticket?.let {
                            // The returned ticket is written into the arguments so that a
                            // recreated fragment restores the new status. Posting it to the view
                            // model redraws the screen through the ticket observer.
                            arguments?.putParcelable(TICKET, it)
                            ticketDetailViewModel.ticket.postValue(it)
                        }
                        showData(item)
                        // The parent map fragment is refreshed only when one is attached.
                        mapParrentFragment?.refreshRefreshableData()
                    } else {
                        // Failures show the server message when there is one and a fixed fallback
                        // text otherwise.
                        context?.showOkDialog("Chyba", resource?.data?.msg ?: "Nepodařilo se aktualizovat stav")
                    }
                }
            })


        }
    }

    private fun selectStatus(id: String) {
        // The labels are built in TicketStatus.values() order, so the selected index maps straight
        // back to the matching enum value. A status with null text appears as an empty entry.
        val list = TicketStatus.values().map { it.text ?: "" }
        activity?.selector("Stav", list ) { _, i ->
            val status = TicketStatus.values()[i]

            sendStatus(id, status)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
