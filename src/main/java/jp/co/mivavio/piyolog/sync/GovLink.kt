/*
 * Holds a link URI with its title as an immutable value.
 */
package jp.co.mivavio.piyolog.sync

data class GovLink(val uri: String, val title: String)
