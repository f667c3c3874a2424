/*
 * Fetch failure that carries an integer code along with the message and optional cause, read back
 * through getCode.
 */
package net.eldatra;

public class CodedFetchException extends FetchException {

    private final int code;

    public CodedFetchException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public CodedFetchException(int code, String message, Throwable throwable) {
        super(message, throwable);
        this.code = code;
    }
}
