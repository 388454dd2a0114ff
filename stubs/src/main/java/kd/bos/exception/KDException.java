// Stand-in for the Cosmic platform's exception: a cause with its error code.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(Throwable cause, ErrorCode errorCode) {
        super(errorCode.getCode() + ": " + errorCode.getMessage(), cause);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        this(cause, errorCode);
    }
}
