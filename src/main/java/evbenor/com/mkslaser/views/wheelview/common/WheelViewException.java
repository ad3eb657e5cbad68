/*
 * Unchecked exception for errors raised while a WheelView runs; its four constructors pass the
 * message and cause straight to RuntimeException.
 */
package evbenor.com.mkslaser.views.wheelview.common;

/**
 * WheelView运行中的异常。
 */

public class WheelViewException extends RuntimeException {

    public WheelViewException() {
        super();
    }

    public WheelViewException(String message) {
        super(message);
    }

    public WheelViewException(String message, Throwable cause) {
        super(message, cause);
    }

    public WheelViewException(Throwable cause) {
        super(cause);
    }
}
