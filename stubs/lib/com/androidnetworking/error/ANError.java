// Stand-in for Fast Android Networking, written for this project (only the members the app calls).
package com.androidnetworking.error;

public class ANError extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errorCode;
    private final String errorBody;

    /** HTTP error response: status code and body (body may be null). */
    public ANError(String message, int errorCode, String errorBody) {
        super(message);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
    }

    /** No usable response (I/O failure, unparsable body...). */
    public ANError(Throwable cause) {
        super(cause.toString(), cause);
        this.errorCode = 0;
        this.errorBody = null;
    }

    public String getErrorBody() {
        return errorBody;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "ANError{errorCode=" + errorCode + ", errorBody=" + errorBody + ", message=" + getMessage() + "}";
    }
}
