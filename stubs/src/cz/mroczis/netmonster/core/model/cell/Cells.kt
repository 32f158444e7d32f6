// スタブ: netmonster-core のセルモデル (ICell, CellLte, CellNr, CellWcdma) の代用品。
package cz.mroczis.netmonster.core.model.cell

import cz.mroczis.netmonster.core.model.Network
import cz.mroczis.netmonster.core.model.band.BandLte
import cz.mroczis.netmonster.core.model.connection.IConnection
import cz.mroczis.netmonster.core.model.signal.SignalLte
import cz.mroczis.netmonster.core.model.signal.SignalNr
import cz.mroczis.netmonster.core.model.signal.SignalWcdma

/**
 * netmonster-core's ICell also has band and signal; here only the concrete cell classes carry
 * them.
 */
interface ICell {
    val network: Network?
    val connectionStatus: IConnection
}

class CellLte(
    override val network: Network?, val eci: Int?, val enb: Int?, val cid: Int?, val tac: Int?,
    val pci: Int?, val bandwidth: Int?, val band: BandLte?, val signal: SignalLte,
    override val connectionStatus: IConnection,
) : ICell

class CellNr(
    override val network: Network?, val nci: Long?, val pci: Int?, val signal: SignalNr,
    override val connectionStatus: IConnection,
) : ICell

class CellWcdma(
    override val network: Network?, val lac: Int?, val ucid: Int?, val cid: Int?, val rnc: Int?, val signal: SignalWcdma,
    override val connectionStatus: IConnection,
) : ICell
