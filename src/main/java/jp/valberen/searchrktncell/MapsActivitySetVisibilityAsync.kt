package jp.valberen.searchrktncell

import android.view.View

/**
 * Visibility を 非同期で変更する
 * Change visibility asynchronously VISIBLE/INVISIBLE
 */
internal suspend fun setVisibilityAsync(view: View, visibility: Int) {
    // This does not switch threads; the caller must run it on the main thread.
    view.visibility = visibility
}
