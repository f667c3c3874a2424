package app.model;

/**
 * The two image URLs of an ad whose second image is revealed over the first as playback
 * progresses.
 */
public final class ImagePairSpec {
    public final String firstUrl;
    public final String secondUrl;

    public ImagePairSpec(String firstUrl, String secondUrl) {
        this.firstUrl = firstUrl;
        this.secondUrl = secondUrl;
    }
}
