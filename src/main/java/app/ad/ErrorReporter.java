/*
 * Forwards an ad error's description to the data source's static log call.
 */
package app.ad;

import ad.engine.AdError;

public abstract class ErrorReporter {

    public static void reportError(DataSource logger, AdError error) {
        logger.getClass();
        DataSource.log(error.describe());
    }
}
