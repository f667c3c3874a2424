/*
 * Kinds of creative, each with an integer code; fromCode finds the constant for a code by scanning
 * all values.
 */
package app.ad;

import ad.engine.ErrorCode;
import error.ErrorCodeException;

public enum CreativeType {
    NOT_LOADED(0),
    MOVIE(1),
    IMAGE(2);

    public final int code;

    CreativeType(int code) {
        this.code = code;
    }

    /**
     * An unknown code such as 5 throws ErrorCodeException carrying ENUM_UNKNOWN_CREATIVE_TYPE and
     * that code.
     */
    public static CreativeType fromCode(int code) throws ErrorCodeException {
        for (CreativeType ct : CreativeType.values()) {
            if (ct.code == code) {
                return ct;
            }
        }
        throw new ErrorCodeException(ErrorCode.ENUM_UNKNOWN_CREATIVE_TYPE, code);
    }
}
