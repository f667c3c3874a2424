/*
 * Carries an IntentSender together with an optional fill-in Intent, a request code and flags, so
 * that all four can be passed through a Parcel as one value. Instances are made directly or
 * through Builder, which starts from either a PendingIntent or a bare IntentSender. The Parcel
 * constructor and writeToParcel must handle the fields in the same order, and CREATOR uses that
 * constructor to rebuild instances on the receiving side.
 */
package app.pendingaction

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable

class PendingActionRequest : Parcelable {
    val intentSender: IntentSender
    val intent: Intent?
    val requestCode: Int
    val flags: Int

    constructor(
        intentSender: IntentSender,
        intent: Intent?,
        requestCode: Int,
        flags: Int
    ) {
        this.intentSender = intentSender
        this.intent = intent
        this.requestCode = requestCode
        this.flags = flags
    }

    constructor(parcel: Parcel) {
        // Reads must follow the write order in writeToParcel (sender, intent, request code,
        // flags). The !! throws if the sender slot holds null.
        intentSender = parcel.readParcelable(IntentSender::class.java.classLoader)!!
        // The Intent is optional, so a null written by writeParcelable comes back as null here.
        intent = parcel.readParcelable(Intent::class.java.classLoader)
        requestCode = parcel.readInt()
        flags = parcel.readInt()
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeParcelable(intentSender, i)
        parcel.writeParcelable(intent, i)
        parcel.writeInt(requestCode)
        parcel.writeInt(flags)
    }

    override fun describeContents() = 0

    class Builder {
        private val intentSender: IntentSender
        private var intent: Intent? = null
        private var requestCode: Int = 0
        private var flags: Int = 0

        /**
         * Only the IntentSender of the PendingIntent is kept. Until the setters run, intent stays
         * null and requestCode and flags stay 0.
         */
        constructor(pendingIntent: PendingIntent) {
            intentSender = pendingIntent.intentSender
        }

        constructor(intentSender: IntentSender) {
            this.intentSender = intentSender
        }

        fun setIntent(intent: Intent?): Builder {
            this.intent = intent
            return this
        }

        /**
         * Flags come first here, the reverse of the main constructor's order, so callers must pass
         * the arguments in this order.
         */
        fun setFlagsAndRequestCode(flags: Int, requestCode: Int): Builder {
            this.flags = flags
            this.requestCode = requestCode
            return this
        }

        fun build() = PendingActionRequest(intentSender, intent, requestCode, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PendingActionRequest> =
            object : Parcelable.Creator<PendingActionRequest> {
                override fun createFromParcel(inParcel: Parcel) = PendingActionRequest(inParcel)

                override fun newArray(size: Int) = arrayOfNulls<PendingActionRequest>(size)
            }
    }
}
