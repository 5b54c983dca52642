// Stand-in for JVerification's AuthPageEventListener (cn.jiguang.verifysdk): events of the one-click
// sign-in page. The stand-in shows no such page, so it sends none.
package cn.jiguang.verifysdk.api;

public abstract class AuthPageEventListener {
    public abstract void onEvent(int code, String msg);
}
