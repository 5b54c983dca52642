// Stand-in for JVerification's VerifyListener (cn.jiguang.verifysdk): the answer to loginAuth, a
// result code, the token or a failure message, and the operator.
package cn.jiguang.verifysdk.api;

public interface VerifyListener {
    void onResult(int code, String content, String operator);
}
