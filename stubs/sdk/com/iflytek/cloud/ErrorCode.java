// Stand-in for iFlytek MSC's ErrorCode (com.iflytek.cloud): the result code for success.
package com.iflytek.cloud;

public final class ErrorCode {
    public static final int SUCCESS = 0;

    private ErrorCode() {
    }
}
