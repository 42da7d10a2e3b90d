package flipboard.model

data class ValidSectionLink(val remoteId: String, val title: String?)

/** Null when the link names no section. */
fun FeedSectionLink.toValidSectionLink(): ValidSectionLink? = remoteid?.let { ValidSectionLink(it, title) }
