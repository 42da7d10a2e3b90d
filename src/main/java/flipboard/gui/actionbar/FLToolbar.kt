/*
 * A custom app bar built on the AppCompat Toolbar that assembles its parts from XML attributes: an
 * up arrow or a back label, an optional follow button, a busy indicator, a two-line auto-sized
 * title and a one-pixel divider drawn over the children. Construction reads the attributes into
 * fields, then initialize installs a single menu dispatcher and adds the views. Callers later
 * inflate the item-detail or web-detail menu, and each pushes its click handler onto a shared
 * listener list. Icon colours come from the inverted and tintIcons flags, and the like icon
 * follows its item through ToolbarLikeObserver while the toolbar is attached.
 */
package flipboard.gui.actionbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat

import com.google.android.gms.ads.MobileAds

import core.res.R
import core.toolbox.LazyVar
import core.toolbox.TextFormat
import core.toolbox.Tinting
import core.usage.UsageEvents

import flipboard.gui.FLBusyView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.ServiceLabels
import flipboard.gui.community.CommunityHeader
import flipboard.gui.item.WebDetailView
import flipboard.gui.section.ItemClickHandler
import flipboard.gui.section.SectionNavigator
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.preference.FLPreferenceActivity
import flipboard.service.ApiClient
import flipboard.service.FacebookMessengerProxy
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SharedPrefs
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AdHelper
import flipboard.util.AppLauncher
import flipboard.util.BackLabels
import flipboard.util.ItemActionRules
import flipboard.util.ItemActions
import flipboard.util.Logger
import flipboard.util.ReaderModeSupport
import flipboard.util.ServiceIcons
import flipboard.util.SocialHelper
import flipboard.util.ViewContexts

/**
 * The superclass gets a context wrapped in a theme chosen from the same attributes, so context
 * used in this class is that themed wrapper.
 */
class FLToolbar(context: Context, attrs: AttributeSet) : Toolbar(createThemedContext(context, attrs, 0), attrs) {
    /**
     * Read from the upEnabled attribute or set by configureNavigation; setupNavigation uses it to
     * decide whether to install the up arrow.
     */
    private var navigationEnabled = false

    val isUpEnabled: Boolean
        get() = navigationEnabled
    /**
     * When true, setupNavigation shows the back-label custom view and pushes all menu items into
     * the overflow.
     */
    private var upButtonVisible = false
    private var inverted = false
    private var tintIcons = false
    private var titleText: String? = null
    /**
     * Bit mask from the actions attribute; addActionViews decodes it.
     */
    private var actionFlags = 0

    /**
     * Setting it repaints with the current dividerColor; dispatchDraw checks it on every draw.
     */
    var dividerEnabled: Boolean = false
        set(dividerEnabled) {
            field = dividerEnabled
            applyDividerColor()
        }
    /**
     * 0 means unset; refreshTints replaces 0 or opaque white with the theme default.
     */
    private var dividerColor = 0

    /**
     * Sent as usage_partner_id with the home intent when the back label is tapped.
     */
    private var partnerId: String? = null

    private var followButton: FollowButton? = null
    private var communityView: TextView? = null
    private var titleView: FLTextView? = null
    private var busyView: FLBusyView? = null
    /**
     * At most one custom view is held; setCustomView removes the previous one before adding a new
     * one.
     */
    private var customView: View? = null
    private var detailView: WebDetailView? = null
    /**
     * Kept so the next inflateSectionMenu can unregister the like observer that the previous call
     * attached.
     */
    private var likeAttachListener: View.OnAttachStateChangeListener? = null

    /**
     * Set when the reader mode item is tapped, even if no detail view is bound.
     */
    var isReaderModeTapped: Boolean = false
        private set

    /**
     * Default horizontal divider inset that the dividerInset attribute can override; declared
     * above the init block so readAttributes can use it as its fallback.
     */
    private var dividerInset: Int = this.context.resources.getDimensionPixelSize(R.dimen.toolbar_divider_inset)

    /**
     * Square size of the busy indicator: minimumHeight minus twice the start inset. For example,
     * 56 px and 16 px give 24 px, and with the 16 px top and bottom margins from addActionViews
     * this fills 56 px.
     */
    private var busyViewSize by LazyVar { minimumHeight - 2 * contentInsetStart }
    /**
     * Held newest first, because addMenuListener inserts at index 0.
     */
    private val menuListeners = ArrayList<Toolbar.OnMenuItemClickListener>()

    // Passes a click to the registered listeners, newest first, until one handles it
    private val menuItemListener = Toolbar.OnMenuItemClickListener { item ->
        menuListeners.any { it.onMenuItemClick(item) }
    }
    /**
     * Must be initialised before the init block, because readAttributes sets dividerEnabled and
     * that setter writes to this paint.
     */
    private val dividerPaint = Paint()

    /**
     * readAttributes must run first, because initialize builds the views from the flags it fills
     * in.
     */
    init {
        readAttributes(attrs)
        initialize()
    }

    /**
     * Used when the back label is shown. The like item is dropped and every remaining item is set
     * to SHOW_AS_ACTION_NEVER, so all of them move to the overflow.
     */
    private fun clearMenuActions() {
        menu.removeItem(likeItemId)
        val size = menu.size()
        for (i in 0..size-1) {
            menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
    }

    private fun applyDividerColor() {
        dividerPaint.color = dividerColor
        invalidate()
    }

    /**
     * Theme default used by refreshTints; the result depends on the value of inverted at the
     * moment it is read.
     */
    private val defaultDividerColor: Int
        get() = ContextCompat.getColor(context, if (inverted) R.color.toolbar_divider_inverted else R.color.toolbar_divider)

    private fun removeCustomView() {
        if (customView != null) {
            removeView(customView)
        }
        customView = null
    }

    /**
     * The liked state wins over both flags; otherwise tintIcons wins over inverted. For example,
     * selected false, tintIcons false and inverted true give white.
     */
    private fun resolveIconColor(selected: Boolean): Int {
        return if (selected) {
            ContextCompat.getColor(context, R.color.icon_liked)
        } else {
            if (tintIcons) {
                ContextCompat.getColor(context, R.color.toolbar_icon_tint)
            } else if (inverted) Color.WHITE else Color.BLACK
        }
    }

    private fun hasBusyView(): Boolean {
        return busyView != null
    }

    /**
     * Only the title view built for flag 1 shows text; without it the title is dropped and
     * getTitle returns null.
     */
    override fun setTitle(title: CharSequence?) {
        titleView?.let {
            it.text = title
        }
    }

    override fun getTitle(): CharSequence? {
        return titleView?.text
    }

    override fun setTitle(title: Int) {
        setTitle(resources.getString(title))
    }

    override fun setSubtitle(subtitle: CharSequence) {
        // no op
    }

    override fun getSubtitle(): CharSequence? {
        return null
    }

    override fun setSubtitle(title: Int) {
        // no op
    }

    override fun setSubtitleTextColor(color: Int) {
        // no op
    }

    override fun setSubtitleTextAppearance(context: Context, subtitleRes: Int) {
        // no op
    }

    override fun setTitleTextAppearance(context: Context, subtitleRes: Int) {
        // no op
    }

    /**
     * Uses Menu.NONE for group and order; the caller supplies the id that the menu listeners match
     * on.
     */
    fun addMenuItem(id: Int, title: CharSequence): MenuItem {
        return menu.add(Menu.NONE, id, Menu.NONE, title)
    }

    /**
     * Prefers the built title view and falls back to the custom view, which may also be null.
     */
    fun getTitleView(): View? {
        return titleView ?: customView
    }

    // actionFlags bits: 1 title, 2 follow button, 4 busy indicator
    private fun addActionViews() {
        // For example, actions = 5 gives a title and a busy indicator but no follow button.
        val showFollow = (actionFlags and 2) == 2
        val showTitle = (actionFlags and 1) == 1
        val showBusy = (actionFlags and 4) == 4
        val navMargin = contentInsetStart

        // The follow button is skipped entirely when follow is disabled app-wide, which leaves
        // followButton null, so later calls that use it do nothing.
        if (showFollow && !FlipboardManager.getInstance().isFollowDisabled()) {
            val followButton = FollowButton(ViewContexts.activityOf(this))
            followButton.setInverted(inverted)
            val params = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.END)
            params.setMarginEnd(resources.getDimensionPixelSize(R.dimen.toolbar_follow_margin_end))
            addView(followButton, params)
            this.followButton = followButton
        }

        if (showBusy) {
            val busyView = FLBusyView(ViewContexts.activityOf(this))
            // Starts hidden; callers reach it through getLoadingIndicator.
            busyView.visibility = View.GONE
            busyView.id = R.id.toolbar_busy_view
            val params = Toolbar.LayoutParams(busyViewSize, busyViewSize, Gravity.CENTER_VERTICAL or Gravity.START)
            // Top and bottom margins equal the start inset, which frames the busyViewSize square
            // within minimumHeight.
            params.setMargins(0, navMargin, 0, navMargin)
            addView(busyView, params)
            this.busyView = busyView
        }

        if (showTitle) {
            val titleView = FLTextView(context)
            titleView.setTextColor(ContextCompat.getColor(context, if (inverted) R.color.toolbar_title_inverted else R.color.toolbar_title))
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.toolbar_title_text_size))
            titleView.maxLines = 2
            // Skipped in the layout editor preview, so the manager is not consulted there.
            if (!isInEditMode) {
                titleView.typeface = FlipboardManager.getInstance().getTitleTypeface()
            }
            // The title shrinks in 1 px steps from the normal size down to the minimum size to fit
            // two lines.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(titleView,
                    resources.getDimensionPixelSize(R.dimen.toolbar_title_min_text_size),
                    resources.getDimensionPixelSize(R.dimen.toolbar_title_text_size),
                    1, TypedValue.COMPLEX_UNIT_PX)
            val params = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)


            addView(titleView, params)
            this.titleView = titleView
            // Applies the title read from the attributes now that the view exists; setTitle
            // ignores text while titleView is null.
            setTitle(titleText)
        }
    }

    private fun setupNavigation() {
        // The arrow is tinted white or black from inverted only; tintIcons does not apply here.
        if (isUpEnabled) {
            val icon = ContextCompat.getDrawable(context, R.drawable.ic_navigate_up)!!
            navigationIcon = Tinting.tint(icon, if (inverted) Color.WHITE else Color.BLACK)
            setNavigationContentDescription(R.string.navigate_up)
            setNavigationOnClickListener { ViewContexts.activityOf(this).navigateUp() }
        } else {
            navigationIcon = null
        }

        if (upButtonVisible) {
            // Inflated without attaching, then added through setCustomView, which replaces any
            // earlier custom view.
            val inflated = LayoutInflater.from(context).inflate(R.layout.toolbar_up_view, this, false)
            val backText = inflated.findViewById<FLTextView>(R.id.toolbar_up_text)
            backText.text = BackLabels.backText(context)
            backText.setTextColor(if (inverted) Color.WHITE else Color.BLACK)
            inflated.setOnClickListener {
                // In briefing-plus mode, the back label calls AppLauncher.openApp and finishes
                // this activity with the briefing animations; otherwise it starts home tagged
                // single_item_back and carrying the partner id.
                if (FlipboardManager.getInstance().isBriefingPlus()) {
                    AppLauncher.openApp(context, "single_item_back", "briefing_plus_read_more_on_flipboard")
                    ViewContexts.activityOf(this).overridePendingTransition(R.anim.briefing_enter, R.anim.briefing_exit)
                    ViewContexts.activityOf(this).finish()
                } else {
                    val intent = ViewContexts.activityOf(this).createHomeIntent("single_item_back")
                    intent.putExtra("usage_partner_id", partnerId)
                    ViewContexts.activityOf(this).startHome(intent)
                }
            }
            setCustomView(inflated, Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            // The menu may still be empty during construction; inflateSectionMenu repeats this
            // step after it builds its items.
            clearMenuActions()
        } else {
            // Only a custom view that holds the back label is removed, so a title set by
            // setCustomTitleView stays.
            if (customView?.findViewById<View>(R.id.toolbar_up_text) != null) removeCustomView()
            logo = null
        }
    }

    /**
     * Re-applies the inverted colours to the follow button and the title, then settles the divider
     * colour.
     */
    private fun refreshTints() {
        followButton?.let {
            it.setInverted(inverted)
        }
        titleView?.let {
            it.setTextColor(ContextCompat.getColor(context, if (inverted) R.color.toolbar_title_inverted else R.color.toolbar_title))
        }
        // An unset (0) or opaque-white divider colour is swapped for the theme default. Any other
        // value is kept as is.
        if (dividerColor == 0 || dividerColor == Color.WHITE) {
            dividerColor = defaultDividerColor
        }
        if (dividerEnabled) {
            applyDividerColor()
        }
    }

    /**
     * Each attribute falls back to the field's current value, so a missing attribute keeps the
     * default declared above.
     */
    private fun readAttributes(attrs: AttributeSet) {
        val array = context
                .obtainStyledAttributes(attrs,
                        R.styleable.FLToolbar,
                        0,
                        0)

        navigationEnabled = array.getBoolean(R.styleable.FLToolbar_upEnabled, isUpEnabled)
        upButtonVisible = array.getBoolean(R.styleable.FLToolbar_showUpButton, upButtonVisible)
        inverted = array.getBoolean(R.styleable.FLToolbar_inverted, inverted)
        tintIcons = array.getBoolean(R.styleable.FLToolbar_tintIcons, tintIcons)
        titleText = array.getString(R.styleable.FLToolbar_title)
                ?: titleText
        actionFlags = array.getInt(R.styleable.FLToolbar_actions, actionFlags)
        // Assigning this runs the setter, which invalidates while dividerColor is still 0;
        // refreshTints later supplies the real colour.
        dividerEnabled = array.getBoolean(R.styleable.FLToolbar_dividerEnabled, dividerEnabled)
        dividerColor = array.getColor(R.styleable.FLToolbar_dividerColor, dividerColor)
        dividerInset = array.getDimensionPixelSize(R.styleable.FLToolbar_dividerInset, dividerInset)

        // recycle returns the array to the framework pool, so it must not be read after this line.
        array.recycle()
    }

    private fun setCustomView(v: View, params: ViewGroup.LayoutParams) {
        removeCustomView()
        customView = v
        addView(v, params)
    }

    /**
     * Public entry point for changing navigation after construction; rebuilds the arrow and the
     * back label from the new values.
     */
    fun configureNavigation(upEnabled: Boolean, upButtonVisible: Boolean, partnerId: String?) {
        this.navigationEnabled = upEnabled
        this.upButtonVisible = upButtonVisible
        this.partnerId = partnerId
        setupNavigation()
    }

    /**
     * Ids that are not in the menu are ignored.
     */
    fun setMenuItemTitle(id: Int, title: String) {
        val item = menu.findItem(id)
        if (item != null) {
            item.setTitle(title)
        }
    }

    fun setMenuItemVisible(id: Int, visible: Boolean) {
        val item = menu.findItem(id)
        // Acts only on a change, so repeated calls with the same value do not retint.
        if (item != null && item.isVisible != visible) {
            item.isVisible = visible

            // Tinting runs only when the item becomes visible; the untinted item and a checked
            // like item keep their own colours.
            if (visible && item.itemId != noTintItemId && (item.itemId != likeItemId || !item.isChecked)) {
                val icon = item.icon
                if (icon != null) {
                    val color = if (tintIcons)
                        ContextCompat.getColor(context, R.color.toolbar_icon_tint)
                    else if (inverted) Color.WHITE else Color.BLACK
                    item.icon = Tinting.tint(icon, color)
                }
            }
        }
    }

    /**
     * showAsAction is set first; visibility and tinting then follow the rules of
     * setMenuItemVisible.
     */
    fun setMenuItemShowAsAction(id: Int, visible: Boolean, action: Int) {
        val item = menu.findItem(id)
        if (item != null) {
            item.setShowAsAction(action)
        }

        setMenuItemVisible(id, visible)
    }

    /**
     * Does nothing when no follow button was built; otherwise binds the button to the section's
     * remote id and makes it visible.
     */
    fun bindFollowButton(section: Section, navFrom: String) {
        followButton?.let {
            it.setSection(section)
            it.setFeedId(section.getRemoteId())
            it.setFrom(navFrom)
            it.visibility = View.VISIBLE
        }
    }

    fun enableReaderModeItem() {
        val item = menu.findItem(readerModeItemId)
        if (item != null) {
            // SHOW_AS_ACTION_ALWAYS keeps reader mode out of the overflow.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            item.isEnabled = true
        }
    }

    /**
     * Applies the same colour rule as setMenuItemVisible to every item, visible or not; a checked
     * like item keeps the liked colour from getLikeIcon.
     */
    fun tintMenuIcons() {
        val size = menu.size()
        for (i in 0..size-1) {
            val item = menu.getItem(i)
            if (item.itemId != noTintItemId && (item.itemId != likeItemId || !item.isChecked)) {
                val icon = item.icon
                if (icon != null) {
                    val color = if (tintIcons)
                        ContextCompat.getColor(context, R.color.toolbar_icon_tint)
                    else if (inverted) Color.WHITE else Color.BLACK
                    item.icon = Tinting.tint(icon, color)
                }
            }
        }
    }

    /**
     * Rebuilds the menu for an item. It inflates item_detail, removes entries that the item, user
     * or section does not allow, then pushes one click listener that handles the remaining items.
     * feedItem drives like, reply and reader mode; rootItem drives the other actions.
     */
    fun inflateSectionMenu(section: Section, feedItem: FeedItem, fromDetail: Boolean, canReply: Boolean, rootItem: FeedItem, navFrom: String, addHideAction: Boolean) {
        val likeService = FlipboardManager.getInstance().getConfigService("flipboard")
        // One observer serves this menu; it updates the like icon when the item's commentary
        // changes.
        val observer = ToolbarLikeObserver(this, likeService)

        // Share and like both require social features to be on and the detail screen to be
        // showing.
        val showLikeItem = FlipboardManager.getInstance().getUser().isSocialEnabled() && fromDetail

        menu.clear()
        // The like item of an earlier menu stops following this toolbar
        likeAttachListener?.let { removeOnAttachStateChangeListener(it); it.onViewDetachedFromWindow(this) }

        ViewContexts.activityOf(this).menuInflater.inflate(R.menu.item_detail, menu)

        // When shown, the share item gets the label and icon of the like service.
        if (showLikeItem && rootItem.canShare(likeService)) {
            menu.findItem(shareItemId)
                    .setTitle(TextFormat.capitalize(likeService.singularShareItemString()))
                    .setIcon(ServiceIcons.shareIcon(likeService))
        } else {
            menu.removeItem(shareItemId)
        }

        if (!rootItem.getCanShareLink()) {
            menu.removeItem(shareLinkItemId)
        } else if (FacebookMessengerProxy.enabled) {
            menu.findItem(shareLinkItemId)?.apply {
                setIcon(R.drawable.ic_messenger)
            }
        }

        val likeItem = feedItem.getItemForFlipboardLike()
        val showLike = !FlipboardManager.getInstance().getUser().isLikeHidden()
        // Like needs all of social plus detail, an item that can be liked, and a user who has not
        // hidden likes.
        if (showLikeItem && (likeItem != null) && showLike) {
            val liked = likeItem.isLiked
            menu.findItem(likeItemId)
                    .setTitle(TextFormat.capitalize(ServiceLabels.likeTitle(ViewContexts.activityOf(this), likeService)))
                    .setIcon(getLikeIcon(likeService, liked))
                    .isChecked = liked
            // Keeps the like icon in step with the item while the toolbar is attached
            addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    likeItem.addObserver(observer)
                }

                override fun onViewDetachedFromWindow(v: View) {
                    likeItem.removeObserver(observer)
                }
            }.also { likeAttachListener = it })
            // The listener reacts only to future attach and detach events, so an already attached
            // toolbar registers the observer here.
            if (isAttachedToWindow) likeItem.addObserver(observer)
        } else {
            menu.removeItem(likeItemId)
        }

        // Reply needs both the item's permission and the caller's canReply.
        if (feedItem.primaryItem.canReply && canReply) {
            menu.findItem(replyItemId).setIcon(ServiceIcons.replyIcon(likeService))
        } else {
            menu.removeItem(replyItemId)
        }

        if (ReaderModeSupport.isAvailable()) {
            menu.findItem(readerModeItemId).setIcon(R.drawable.ic_reader_mode)
        } else {
            menu.removeItem(readerModeItemId)
        }

        if (rootItem.canShareLink) {
            val flipMenuItem = menu.findItem(flipItemId)
            flipMenuItem.title = TextFormat.capitalize(resources.getString(R.string.flip))
        } else {
            menu.removeItem(flipItemId)
        }

        if (!ItemActionRules.canOpen(rootItem)) {
            menu.removeItem(extraItemId)
        }

        val url = rootItem.getUrls()?.firstOrNull() ?: rootItem.getSourceURL()
        if (url == null || url.isBlank()) {
            menu.removeItem(sourceUrlItemId)
        }

        // Mark-unread stays only when the item supports both read and unread and is read now. For
        // example, an unread item loses this entry.
        if (!rootItem.getCanRead() || !rootItem.getCanUnread() || !rootItem.isRead()) {
            menu.removeItem(readStateItemId)
        }

        if (!addHideAction) {
            menu.removeItem(hideItemId)
        }

        // Mute is removed when hiding is off, or when the item cannot be muted and show-less is
        // unavailable, either off globally or not allowed by the section. For example, with
        // addHideAction true, canMute false, show-less on and a section that allows it, mute
        // stays.
        if (!addHideAction || (!rootItem.getCanMute() && (!FlipboardManager.getInstance().isShowLessEnabled() || !section.canShowLess()))) {
            menu.removeItem(muteItemId)
        }

        // Appends the debug item only when the section's ad hints yield an ad unit and the
        // preference is on.
        addDfpDebugMenu(section)

        // Goes to the front of menuListeners, so it sees clicks before the listener from
        // initialize; unknown ids return false and fall through to the next listener.
        addMenuListener(Toolbar.OnMenuItemClickListener { menuItem ->
            val id = menuItem.itemId
            when (id) {
                shareItemId -> {
                    SocialHelper.shareToService(ViewContexts.activityOf(this), section, rootItem, navFrom)
                }

                shareLinkItemId -> {

                    if (FacebookMessengerProxy.enabled) {
                        FacebookMessengerProxy.share(section, rootItem)
                    } else {
                        SocialHelper.shareLink(ViewContexts.activityOf(this), rootItem, section, navFrom)
                    }
                }

                likeItemId -> {
                    // Like acts only when likeItem was found above; otherwise the click is still
                    // consumed but has no effect.
                    likeItem?.let {
                        SocialHelper.toggleLike(ViewContexts.activityOf(this), section, rootItem, likeItem, navFrom)
                    }
                }
                replyItemId -> SocialHelper.reply(feedItem, section, ViewContexts.activityOf(this), "detail_button", false)

                flipItemId -> {
                    // The author link is preferred over the topic link; its title, or null, is
                    // passed on.
                    val sourceSection = rootItem.getAuthorSectionLink() ?: rootItem.getTopicSectionLink()

                    SocialHelper.flip(ViewContexts.activityOf(this),
                            ViewContexts.activityOf(this).getRootContentView(),
                            section,
                            rootItem,
                            if (fromDetail) "detail" else "social_card",
                            sourceSection?.title)
                }

                readerModeItemId -> {
                    isReaderModeTapped = true
                    // The toggle and the usage event both need a detail view bound through
                    // bindDetailView.
                    detailView?.let {
                        it.toggleReaderMode()
                        UsageEvents.create(UsageEvent.EventCategory.general, UsageEvent.EventAction.tap_action,
                                section, feedItem, feedItem.service)
                                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reader_mode)
                                .submit()
                    }
                }

                extraItemId -> ItemActions.open(ViewContexts.activityOf(this), rootItem, section)

                sourceUrlItemId -> {
                    SocialHelper.viewOnWeb(ViewContexts.activityOf(this), rootItem)

                    UsageEvents.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web,
                            section, rootItem, rootItem.service)
                            .set(UsageEvent.CommonEventData.nav_from, navFrom)
                            .submit()
                }

                muteItemId -> {
                    val showLessTitle = ItemClickHandler.showLessTitle(ViewContexts.activityOf(this), rootItem, section, navFrom)
                    ItemClickHandler.showShowLessOptions(ViewContexts.activityOf(this), rootItem, section, showLessTitle, navFrom)

                    UsageEvents.create(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_show_less, section, rootItem, null).submit()
                }

                hideItemId -> {
                    ItemClickHandler.hideItem(ViewContexts.activityOf(this), rootItem, section, navFrom)
                }

                readStateItemId -> {
                    // The local read flag changes before the request is sent; the callbacks only
                    // log, so after a failure the item stays marked unread locally.
                    rootItem.setRead(false)
                    FlipboardManager.getInstance().getApiClient().markItemsUnread(FlipboardManager.getInstance().getUser(), section.getRemoteId(), listOf(rootItem), object : ApiClient.ResultObserver<Map<String, Any>>() {

                                override fun onSuccess(result: Map<String, Any>) {
                                    if (Logger.main.isEnabled()) {
                                        Logger.main.info("successfully mark unread item: " + rootItem.id)
                                    }
                                }

                                override fun onFailure(message: String) {
                                    if (Logger.main.isEnabled()) {
                                        Logger.main.warning("failed to mark unread item: " + rootItem.id)
                                    }
                                }
                            })
                }
                else -> {
                    return@OnMenuItemClickListener false
                }
            }
            true
        })
        // Tints after all items are set; in back-label mode, clearMenuActions then moves every
        // item to the overflow.
        tintMenuIcons()
        if (upButtonVisible) {
            clearMenuActions()
        }
    }

    /**
     * Follows the same pattern as inflateSectionMenu for a web page: flip and share link act on
     * the page's current URL, read at click time.
     */
    fun inflateWebDetailMenu(webDetailView: WebDetailView, section: Section?, navFrom: String) {
        menu.clear()

        ViewContexts.activityOf(this).menuInflater.inflate(R.menu.web_detail, menu)

        addDfpDebugMenu()

        addMenuListener(Toolbar.OnMenuItemClickListener { menuItem ->
            val id = menuItem.itemId
            when (id) {
                flipItemId -> SocialHelper.flipUrl(ViewContexts.activityOf(this), webDetailView.getCurrentUrl(), section)
                shareLinkItemId -> {
                    // A bare FeedItem that carries only the current URL serves as the share
                    // payload, with no section.
                    val itemForSharing = FeedItem()
                    itemForSharing.setSourceURL(webDetailView.getCurrentUrl())
                    SocialHelper.shareLink(ViewContexts.activityOf(this), itemForSharing, null, navFrom)
                }
                else -> {
                    return@OnMenuItemClickListener false
                }
            }
            true
        })
        tintMenuIcons()
    }

    /**
     * The divider is drawn after the children, so it sits over them.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (dividerEnabled) {
            // The scroll offset keeps the line at the visible bottom. For example, with height 56
            // and no padding or scroll, the rect spans y 55 to 56 and x from the inset to width
            // minus the inset.
            val y = scrollY + height - paddingBottom - dividerHeight
            canvas.drawRect((scrollX + dividerInset).toFloat(),
                    y.toFloat(),
                    (scrollX + width - dividerInset).toFloat(),
                    (y + dividerHeight).toFloat(),
                    dividerPaint)
        }
    }

    /**
     * The header is built once, and later calls only make it visible again; it aligns to the end
     * edge in right-to-left layouts.
     */
    fun addCommunityView(section: Section, navFrom: String) {
        if (communityView == null) {
            communityView = CommunityHeader(ViewContexts.activityOf(this), section, navFrom)
                    .createView()
            val params = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL or if (FlipboardManager.getInstance().isRtl()) Gravity.END else Gravity.START)
            addView(communityView, params)
        }
        if (communityView != null) {
            communityView!!.visibility = View.VISIBLE
        }
    }

    fun hideCommunityView() {
        if (communityView != null) {
            communityView!!.visibility = View.GONE
        }
    }

    /**
     * Inserted at index 0, so it is the first child. The button and the navigation icon share one
     * listener that opens the origin section, plays the back animation and finishes this activity.
     */
    fun addSectionButton(originSection: Section, from: String, name: String?) {
        val buttonLayout = if (inverted) R.layout.toolbar_section_button_inverted else R.layout.toolbar_section_button
        val button = ViewContexts.activityOf(this).layoutInflater.inflate(buttonLayout, this, false) as Button
        button.maxLines = 1
        // The section button shrinks from 14 to 11 dp in steps of 1.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(button, 11, 14, 1, TypedValue.COMPLEX_UNIT_DIP)
        // An explicit name wins over the section title.
        button.text = name ?: originSection.getTitle()
        button.setPadding(button.paddingLeft, 0, button.paddingRight, 0)
        val params = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.START)
        addView(button, 0, params)
        val clickListener = View.OnClickListener {
            SectionNavigator.forSection(originSection)
                    .navigate(context, from) { }
            ViewContexts.activityOf(this).overridePendingTransition(R.anim.section_back_enter, R.anim.section_back_exit)
            ViewContexts.activityOf(this).finish()
        }
        button.setOnClickListener(clickListener)
        setNavigationOnClickListener(clickListener)
        // The busy view is removed for good, so getLoadingIndicator throws afterwards.
        if (hasBusyView()) {
            removeView(busyView)
            busyView = null
        }
    }

    /**
     * Order matters: the dispatcher is installed first, navigation is set up before the action
     * views, and tints are applied once the views exist. The listener added here handles home,
     * search and settings, and menus inflated later are checked before it.
     */
    fun initialize() {
        setOnMenuItemClickListener(menuItemListener)
        setupNavigation()
        addActionViews()
        refreshTints()
        addMenuListener(Toolbar.OnMenuItemClickListener { item ->
            val id = item.itemId
            if (id == android.R.id.home) {
                ViewContexts.activityOf(this).navigateUp()
            } else if (id == R.id.menu_search) {
                ViewContexts.activityOf(this).openSearch(null, null)
            } else if (id == R.id.menu_settings) {
                FLPreferenceActivity.launch(context)
            } else {
                return@OnMenuItemClickListener false
            }
            true
        })
    }

    fun setFollowButtonVisibility(visibility: Int) {
        followButton?.let {
            it.visibility = visibility
        }
    }

    /**
     * Stores the flag only; colours read it the next time a view is built or an icon is tinted.
     */
    fun setInverted(inverted: Boolean) {
        this.inverted = inverted
    }

    fun isInverted(): Boolean {
        return inverted
    }

    // Only the internal dispatcher is installed; other listeners go through addMenuListener
    override fun setOnMenuItemClickListener(listener: Toolbar.OnMenuItemClickListener) {
        // Identity check: a call with any other listener is dropped.
        if (listener == menuItemListener) {
            super.setOnMenuItemClickListener(listener)
        }
    }

    /**
     * mutate stops the tint from changing other users of the same drawable resource; a liked icon
     * gets the liked colour through resolveIconColor.
     */
    fun getLikeIcon(service: ConfigService, isLiked: Boolean): Drawable {
        val color = resolveIconColor(isLiked)
        val drawable = ResourcesCompat.getDrawable(resources, ServiceIcons.likeIcon(service, isLiked), null)!!.mutate()
        Tinting.tint(drawable, color)
        return drawable
    }

    fun setReaderModeTappedAtleastOnce(readerModeTapped: Boolean) {
        this.isReaderModeTapped = readerModeTapped
    }

    /**
     * Newest first: dispatch stops at the first listener that returns true, so a later listener
     * overrides earlier ones for the same id. For example, after inflateSectionMenu the order is
     * the section-menu listener, then the initialize listener.
     */
    fun addMenuListener(listener: Toolbar.OnMenuItemClickListener) {
        menuListeners.add(0, listener)
    }

    /**
     * Retints after every inflate; addDfpDebugMenu goes through this path.
     */
    override fun inflateMenu(menuRes: Int) {
        super.inflateMenu(menuRes)
        tintMenuIcons()
    }

    /**
     * Enables reader mode in the menu, then stores the view that its click toggles; the menu must
     * already be inflated for the item to exist.
     */
    fun bindDetailView(detailView: WebDetailView) {
        enableReaderModeItem()
        this.detailView = detailView
    }

    /**
     * Turns off the auto-sizing set up in addActionViews.
     */
    fun resetTitleView() {
        titleView?.let {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(it, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
        }
    }

    /**
     * Throws when the actions bits lacked 4 or addSectionButton removed the view.
     */
    fun getLoadingIndicator(): FLBusyView? {
        if (!hasBusyView()) {
            throw RuntimeException("No FLBusyView in this FLToolbar")
        }
        return busyView
    }

    /**
     * Replaces any custom view with one that fills the toolbar height and is centred.
     */
    fun setCustomTitleView(layoutResId: Int) {
        val inflated = LayoutInflater.from(context).inflate(layoutResId, this, false)
        setCustomView(inflated, customViewParams)
    }

    /**
     * Looks up a child view that carries the reader-mode item id; returns null when none is in the
     * hierarchy.
     */
    fun getReaderModeIconView(): View? {
        return findViewById(readerModeItemId)
    }

    /**
     * Returns early, before reading the preference, when there is no section, no ad hints or no
     * matching ad unit; the debug item's id is handled by its own listener.
     */
    fun addDfpDebugMenu(section: Section? = null) {
        val adUnitId = section?.getMeta()?.getAdHints()?.let { AdHelper.findAdUnit(it)?.getUnit_id() } ?: return
        if (SharedPrefs.getDefault().getBoolean("pref_key_enable_dfp_debug_menu_in_toolbar", false)) {
            inflateMenu(R.menu.dfp_debug)
            addMenuListener(object : Toolbar.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem): Boolean {
                    return when (item.itemId) {
                        R.id.menu_dfp_debug -> {
                            MobileAds.initialize(ViewContexts.activityOf(this@FLToolbar))
                            MobileAds.openDebugMenu(ViewContexts.activityOf(this@FLToolbar), adUnitId)
                            true
                        }
                        else -> false
                    }
                }
            })
        }
    }

    companion object {

        /**
         * Full height and centred; used by setCustomTitleView.
         */
        private val customViewParams = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)

        val likeItemId = R.id.menu_item_like
        val replyItemId = R.id.menu_item_reply
        val shareItemId = R.id.menu_item_share
        val shareLinkItemId = R.id.menu_item_share_link
        val flipItemId = R.id.menu_item_flip
        val readerModeItemId = R.id.menu_item_reader_mode
        @JvmField
        val extraItemId = R.id.menu_item_extra
        val sourceUrlItemId = R.id.menu_item_view_on_web
        val muteItemId = R.id.menu_item_mute
        val hideItemId = R.id.menu_item_hide
        val readStateItemId = R.id.menu_item_mark_unread
        /**
         * Items with this id are never tinted.
         */
        private val noTintItemId = R.id.menu_item_untinted
        /**
         * Divider thickness in pixels.
         */
        private val dividerHeight = 1

        /**
         * Runs before the superclass constructor, so it reads the attributes directly. tintIcons
         * takes precedence: both true gives toolbar_tinted, and only inverted gives
         * toolbar_inverted.
         */
        private fun createThemedContext(context: Context, attrs: AttributeSet, defStyleAttr: Int): Context {
            val array = context.obtainStyledAttributes(attrs, R.styleable.FLToolbar, defStyleAttr, 0)
            val inverted = array.getBoolean(R.styleable.FLToolbar_inverted, false)
            val tintIcons = array.getBoolean(R.styleable.FLToolbar_tintIcons, false)
            array.recycle()
            val theme = if (tintIcons) R.style.toolbar_tinted else if (inverted) R.style.toolbar_inverted else R.style.toolbar_default
            return ContextThemeWrapper(context, theme)
        }
    }
}
