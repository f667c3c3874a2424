/*
 * Age ratings, each carrying an integer code from 0 to 4.
 */
package app.ad;

public enum AgeRating {
    UNSPECIFIED(0),
    ALL_AGE(1),
    AGE_13_AND_OVER(2),
    AGE_15_AND_OVER(3),
    AGE_18_AND_OVER(4);

    public final int code;

    AgeRating(int code) {
        this.code = code;
    }
}
