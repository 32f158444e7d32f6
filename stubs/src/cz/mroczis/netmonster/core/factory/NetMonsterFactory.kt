// スタブ: netmonster-core の代用品。NetMonster を返す入口。
package cz.mroczis.netmonster.core.factory

import android.content.Context
import cz.mroczis.netmonster.core.NetMonster

object NetMonsterFactory {
    fun get(context: Context) = NetMonster(context)
}
