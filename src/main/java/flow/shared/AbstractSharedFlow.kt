package flow.shared

/**
 * Hands out subscriber slots from a growable array and takes them back, under a lock.
 */
abstract class AbstractSharedFlow<S : SharedFlowSlot> {
    protected var slots: Array<S?>? = null // allocated when needed
        private set
    private var nextSlotIndex = 0

    /**
     * Number of allocated (in use) slots.
     */
    private var subscriberCount = 0

    /**
     * Allocates a free slot, doubling the slot array when all slots are in use.
     */
    protected fun allocateSlot(): S {
        return synchronized(this) {
            // The array is created lazily with two slots.
            val slots = (this.slots ?: createSlotArray(2)
                .also { this.slots = it }).let {
                // The array doubles only when every slot is taken, so the loop below always finds
                // a free slot.
                if (subscriberCount >= it.size) it.copyOf(it.size * 2).also { this.slots = it } else it
            }
            var index = nextSlotIndex
            var slot: S
            while (true) {
                slot = slots[index]
                    ?: createSlot().also { slots[index] = it }
                if (++index >= slots.size) index = 0
                // allocate fails on a slot already in use, and the search wraps around from
                // nextSlotIndex.
                if (slot.allocate(this)) break // break when found and allocated free slot
            }
            nextSlotIndex = index
            subscriberCount++
            slot
        }
    }

    /**
     * Removes the slot from allocated slots and resumes the continuations it released.
     */
    protected fun freeSlot(slot: S) {
        val resumes = synchronized(this) {
            subscriberCount--
            if (subscriberCount == 0) nextSlotIndex = 0
            slot.free(this)
        }
        // Continuations are resumed after the lock is released.
        for (continuation in resumes) {
            continuation?.resumeWith(Result.success(Unit))
        }
    }

    protected abstract fun createSlot(): S
    protected abstract fun createSlotArray(size: Int): Array<S?>
}
