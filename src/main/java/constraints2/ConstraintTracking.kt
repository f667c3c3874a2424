/*
 * Defines a prefixed WorkManager log tag and extensions that complete a SettableFuture with
 * a_2.a() or a_2.b().
 */
package constraints2

import androidx.work.Logger
import androidx.work.impl.utils.futures.SettableFuture

private val TAG: String = Logger.tagWithPrefix("ConstraintTrkngWrkr")
internal val tag = TAG
internal fun SettableFuture<androidx.work.c_2.a_2>.isBatteryNotLow() = this.hasBatteryNotLowConstraint()
internal fun SettableFuture<androidx.work.c_2.a_2>.isStorageNotLow() = this.hasStorageNotLowConstraint()
/**
 * set returns true only if this call completed the future; on an already completed future it
 * returns false.
 */
private fun SettableFuture<androidx.work.c_2.a_2>.hasBatteryNotLowConstraint(): Boolean {
    return this.set(androidx.work.c_2.a_2.a())
}

private fun SettableFuture<androidx.work.c_2.a_2>.hasStorageNotLowConstraint(): Boolean {
    return this.set(androidx.work.c_2.a_2.b())
}
