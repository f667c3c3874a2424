package jp.co.mivavio.piyolog.sync

/**
 * Marks an Int that holds the role a supporter connection was requested with (the server's "role").
 */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.LOCAL_VARIABLE)
annotation class RequestedRole
