package cn.solsarex.android.common.http.flowable;

/**
 * The wrapper the server puts around every answer: {@code code} "200" means success, {@code msg}
 * tells what happened and {@code data} carries the payload (absent for calls that return nothing).
 * The app's own response type extends it so that {@link ResponseTransformer} can read it.
 */
public class BaseResponse<T> {

    /**
     * The code stays a string, as the server sends it. Only ResponseTransformer compares it with
     * "200", and it turns it into a number only for ApiException.
     */
    private String code;
    private String msg;
    private T data;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
