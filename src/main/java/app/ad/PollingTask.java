/*
 * Runnable that checks a_2.n on syleFen.a every 200 ms and calls syleFen.q once the check returns
 * false.
 */
package app.ad;

public final class PollingTask extends SafeRunnable {
    public final com.five_corp.ad.a_2 syleFen;
    public int pollCount = 0;


    public PollingTask(com.five_corp.ad.a_2 syleFen) {
        this.syleFen = syleFen;
    }

    @Override
    public final void runSafely() {
        // Post-increment means runs with pollCount 0 through 25 go ahead, and the 27th run returns
        // without checking.
        if (pollCount++ > 25L) {
            return;
        }

        if (!com.five_corp.ad.a_2.n(syleFen.a)) {
            syleFen.q();
        } else {
            syleFen.f.postDelayed(this, 200L);
        }
    }
}
