// Stand-in for JVerification's RequestCallback (cn.jiguang.verifysdk): the answer to init.
package cn.jiguang.verifysdk.api;

public interface RequestCallback<T> {
    void onResult(int code, T msg);
}
