/*
 * Polls cond every 20 ms for up to timeoutMs, idling the main looper each round so that posted
 * callbacks run, and fails with "timed out" if cond never becomes true.
 */
package jp.valberen.searchrktncell

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** メインスレッドを回しながら別スレッドの処理 (Room, ダウンロード) を待つ */
fun waitUntil(timeoutMs: Long = 10000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        Thread.sleep(20)
    }
    assertTrue("timed out", cond())
}
