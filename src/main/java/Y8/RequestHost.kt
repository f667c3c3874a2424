package Y8

/** The supporter request wizard's host: the answers collected so far, and sending them. */
interface RequestHost {
    var state: RequestState

    fun submitRequest()
}
