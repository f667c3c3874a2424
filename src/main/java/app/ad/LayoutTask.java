/*
 * Runnable that first calls syleFen.o.j() and then adds syleFen.o as a child of syleFen.h, in that
 * order.
 */
package app.ad;

public final class LayoutTask extends SafeRunnable {
    public final com.five_corp.ad.d_2 syleFen;

    public LayoutTask(com.five_corp.ad.d_2 syleFen) {
        this.syleFen = syleFen;
    }

    @Override
    public final void runSafely() {
        syleFen.o.j();
        syleFen.h.addView(syleFen.o);
    }
}
