/*
 * Runnable that passes one load error to one callback; PendingBitmapLoad posts one for each
 * waiting callback, so each error reaches its callback on the handler's thread.
 */
package image.cache;

import ad.engine.AdError;

public final class ErrorDelivery implements Runnable {

    public final ImageLoader.LoadCallback callback;

    public final AdError error;

    public ErrorDelivery(ImageLoader.LoadCallback callback, AdError error) {
        this.callback = callback;
        this.error = error;
    }

    @Override
    public final void run() {
        ImageLoader.LoadCallback target = this.callback;
        AdError value = this.error;
        target.onError(value);
    }
}
