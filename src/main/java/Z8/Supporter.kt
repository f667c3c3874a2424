package Z8

import jp.co.mivavio.piyolog.sync.SupporterConnection
import jp.co.mivavio.piyolog.sync.SupporterConnectionStatus

/** A supporter of the account is its connection as get_connections_of_user answers it. */
typealias Supporter = SupporterConnection

typealias SupporterStatus = SupporterConnectionStatus
