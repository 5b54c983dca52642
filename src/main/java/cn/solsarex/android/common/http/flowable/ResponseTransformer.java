package cn.solsarex.android.common.http.flowable;

import cn.solsarex.android.common.http.ApiException;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;

/**
 * Unwraps the server's answers: see {@link #transform()}.
 */
public class ResponseTransformer {

    /** The code of a successful answer. */
    public static final String SUCCESS = "200";

    /**
     * Code "200" hands on {@code data}; as RxJava carries no null item, an answer without data
     * completes without an item (the subscriber takes that as a success with no data). Any other
     * code fails the stream with an {@link ApiException} holding the code as a number (-1 when it
     * is not one), the message and the data.
     */
    public static <T> FlowableTransformer<BaseResponse<T>, T> transform() {
        // flatMap rather than map, so that one answer can become one item, no item or an error.
        return upstream -> upstream.flatMap(response -> {
            if (!SUCCESS.equals(response.getCode())) {
                return Flowable.error(new ApiException(toCode(response.getCode()), response.getMsg(), response.getData()));
            }
            T data = response.getData();
            return data == null ? Flowable.<T>empty() : Flowable.just(data);
        });
    }

    private static int toCode(String code) {
        try {
            // A null or blank code parses as "" and so falls to -1. trim lets " 404 " read as 404.
            return Integer.parseInt(code == null ? "" : code.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
