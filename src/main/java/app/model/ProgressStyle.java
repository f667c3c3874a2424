package app.model;

/**
 * Colours of an ad's countdown ring and its digits, as colour strings for ColorParser.parse.
 */
public final class ProgressStyle {
    public final String remainingColor;
    public final String elapsedColor;
    public final String backgroundColor;
    public final String textColor;

    public ProgressStyle(String remainingColor, String elapsedColor, String backgroundColor, String textColor) {
        this.remainingColor = remainingColor;
        this.elapsedColor = elapsedColor;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }
}
