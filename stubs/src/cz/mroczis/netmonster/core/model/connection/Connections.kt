// スタブ: netmonster-core の接続状態の代用品。
package cz.mroczis.netmonster.core.model.connection

/**
 * Unlike netmonster-core, which also has SecondaryConnection, this stub has only the primary and
 * none states.
 */
interface IConnection
class PrimaryConnection : IConnection
class NoneConnection : IConnection
