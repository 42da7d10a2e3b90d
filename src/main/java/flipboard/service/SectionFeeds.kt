package flipboard.service

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer

/**
 * Fetches the first page of each section (the first [limit] ones; 0 means all) and then hands the
 * sections to [updateObserver], also when a fetch failed. Returns whether a cached feed was held already.
 */
fun updateFeeds(sections: List<Section>, force: Boolean, limit: Int, updateObserver: Observer<List<Section>>): Boolean {
    val targets = if (limit > 0) sections.take(limit) else sections
    val cached = targets.any { it.hasItems() }
    Observable.fromIterable(targets)
        .concatMap { section -> SectionUpdater.load(section, false, force).onErrorReturnItem(section) }
        .toList()
        .toObservable()
        .subscribe(updateObserver)
    return cached
}
