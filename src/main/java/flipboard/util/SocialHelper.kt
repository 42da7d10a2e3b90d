package flipboard.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable

import flipboard.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/** The toolbar's item actions: sharing through Android intents, likes and flips through the server. */
object SocialHelper {
    // The URL the item opens with (its article's, else its source)
    private fun urlOf(item: FeedItem): String? = item.getArticleUrl() ?: item.getUrls()?.firstOrNull()

    private fun toast(context: Context, text: Int) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

    internal fun start(activity: Activity, intent: Intent) {
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            toast(activity, R.string.toolbar_no_app)
        }
    }

    internal fun browse(activity: Activity, url: String?) {
        if (!url.isNullOrBlank()) start(activity, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun send(activity: Activity, subject: String?, text: String?) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, text)
        start(activity, Intent.createChooser(intent, activity.getString(R.string.toolbar_share)))
    }

    // Shows a toast once the server call ends: the success text, or the failure text when it failed or refused
    private fun report(activity: Activity, call: Observable<Boolean>, success: Int?) {
        call.observeOn(AndroidSchedulers.mainThread()).subscribe({ ok ->
            if (!ok) toast(activity, R.string.toolbar_action_failed) else success?.let { text -> toast(activity, text) }
        }, { toast(activity, R.string.toolbar_action_failed) })
    }

    /** Shares the item's title and link. */
    fun shareToService(activity: Activity, section: Section, item: FeedItem, navFrom: String) {
        send(activity, item.getTitle(), listOfNotNull(item.getTitle(), urlOf(item)).joinToString("\n"))
    }

    /** Shares only the item's link. */
    fun shareLink(activity: Activity, item: FeedItem, section: Section?, navFrom: String) {
        send(activity, null, urlOf(item))
    }

    fun toggleLike(activity: Activity, section: Section, rootItem: FeedItem, likeItem: FeedItem, navFrom: String) {
        // the item's observers hear of the like, which keeps the toolbar's like icon in step
        report(activity, FlipboardManager.getInstance().getApiClient().like(likeItem, !likeItem.isLiked), null)
    }

    /** Opens a compose intent answering the item, or with openWeb the item's page. */
    fun reply(item: FeedItem, section: Section, activity: Activity, navFrom: String, openWeb: Boolean) {
        if (openWeb) {
            browse(activity, urlOf(item))
        } else {
            send(activity, activity.getString(R.string.toolbar_reply_subject, item.getTitle() ?: ""), urlOf(item))
        }
    }

    fun flip(activity: Activity, rootView: View?, section: Section, item: FeedItem, navFrom: String, sourceTitle: String?) {
        val url = urlOf(item) ?: return
        report(activity, FlipboardManager.getInstance().getApiClient().flip(url, item.getIdString()), R.string.toolbar_flipped)
    }

    fun flipUrl(activity: Activity, url: String?, section: Section?) {
        if (url.isNullOrBlank()) return
        report(activity, FlipboardManager.getInstance().getApiClient().flip(url, null), R.string.toolbar_flipped)
    }

    /** Opens the URL the toolbar offers "View on web" by: the item's first URL, else its source. */
    fun viewOnWeb(activity: Activity, item: FeedItem) = browse(activity, item.getUrls()?.firstOrNull() ?: item.getSourceURL())
}
