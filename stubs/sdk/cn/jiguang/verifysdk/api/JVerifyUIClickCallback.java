// Stand-in for JVerification's JVerifyUIClickCallback (cn.jiguang.verifysdk): a click on a view
// added to the sign-in page (JVerifyUIConfig.Builder.addCustomView). The stand-in shows no page.
package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.view.View;

public interface JVerifyUIClickCallback {
    void onClicked(Context context, View view);
}
