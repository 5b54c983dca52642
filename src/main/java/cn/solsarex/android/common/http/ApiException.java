package cn.solsarex.android.common.http;

/**
 * The server answered with a code other than success. It carries that code as a number, the
 * server's message and whatever data came with the error.
 */
public class ApiException extends RuntimeException {

    private final int code;
    private final String msg;
    private final Object data;

    public ApiException(int code, String msg, Object data) {
        // The message joins code and server message, e.g. "500: busy", so a log line shows both
        // without reading the fields.
        super(code + ": " + msg);
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
