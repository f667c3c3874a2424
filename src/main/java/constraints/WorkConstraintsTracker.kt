package constraints

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import spec.WorkSpec
import work.Logger

val TAG = Logger.tagWithPrefix("WorkConstraintsTracker")

/**
 * Convenience method to track constrains as a flow and let the caller of the method know if the
 * constraints were met/unmet.
 *
 * @param spec Specification that the tracker will use to track the constraints on.
 * @param dispatcher [CoroutineDispatcher] to switch to for sending signals back to the user.
 * @param listener [ConstraintsListener] to send signals to.
 *
 * @return a [Job] that can be used to cancel tracking.
 */
fun ConstraintsTracker.trackConstraints(
    spec: WorkSpec,
    dispatcher: CoroutineDispatcher,
    listener: ConstraintsListener
): Job {
    // A standalone parent Job. Cancelling the returned job cancels the collecting coroutine and
    // stops tracking.
    val job = Job()
    // The listener is called on this dispatcher. Collection runs until the flow completes or the
    // job is cancelled.
    CoroutineScope(dispatcher + job).launch {
        track(spec).collect { constraintState ->
            listener.onConstraintsStateChanged(spec, constraintState)
        }
    }
    return job
}
