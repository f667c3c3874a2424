/*
 * Accepts files whose names start with adcfg- except the _SUCCESS markers, e.g. adcfg-1 but not
 * adcfg-1_SUCCESS.
 */
package ad.engine;

import java.io.File;
import java.io.FilenameFilter;

public final class CacheFileFilter implements FilenameFilter {

    @Override
    public final boolean accept(File dir, String filename) {
        return filename.startsWith("adcfg-") && !filename.endsWith("_SUCCESS");
    }
}
