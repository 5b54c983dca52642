package com.solsarex.zhifutong.utils;

import android.app.Activity;
import android.content.Context;

import com.google.gson.JsonParseException;
import com.google.gson.stream.MalformedJsonException;
import com.solsarex.zhifutong.MyApplication;
import com.solsarex.zhifutong.ui.module.login.LoginByPwdActivity;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import cn.solsarex.android.common.http.ApiException;
import cn.solsarex.android.common.mvp.IPageView;
import cn.solsarex.android.common.ui.view.LoadingDialog;
import cn.solsarex.android.common.util.ToastUtils;
import io.reactivex.rxjava3.subscribers.DisposableSubscriber;
import retrofit2.HttpException;

/**
 * Receives one request's answer, as ResponseTransformer hands it on. In order: onBefore when the
 * request starts; then onSucceed with the data (null when the answer had none), or, on a failure,
 * onApiException (the server's error code) and onFailed (every failure, with a readable message);
 * onFinish in the end. Errors are toasted unless showToast() says no; an expired session (code
 * 401) goes to the login screen instead. showProgressDialog() names an activity to show a loading
 * dialog on during the request, showPageView() a page whose loading and error states follow it.
 */
public abstract class HttpObserver<T> extends DisposableSubscriber<T> {

    /** The code of an expired or missing session. */
    public static final int CODE_SESSION_EXPIRED = 401;

    private boolean succeeded;
    private LoadingDialog progressDialog;
    private IPageView pageView;

    @Override
    protected void onStart() {
        pageView = showPageView();
        if (pageView != null) {
            pageView.showLoading();
        }
        Context context = showProgressDialog();
        if (context instanceof Activity) {
            progressDialog = new LoadingDialog();
            progressDialog.initDialog((Activity) context);
            progressDialog.show();
        }
        onBefore();
        // super.onStart() requests the data, so the loading state and onBefore come before any
        // answer can arrive.
        super.onStart();
    }

    @Override
    public void onNext(T t) {
        // This marks that onNext ran, so onComplete does not call onSucceed a second time.
        succeeded = true;
        if (pageView != null) {
            pageView.showContent();
        }
        onSucceed(t);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onError(Throwable e) {
        ApiException apiException = e instanceof ApiException ? (ApiException) e : null;
        // A server error keeps its own message; any other throwable gets a readable one from
        // describe.
        String errMsg = apiException != null ? apiException.getMsg() : describe(e);
        if (errMsg == null) {
            // Only a server error without a message gets here, so its code is shown instead.
            errMsg = "请求失败(" + apiException.getCode() + ")";
        }
        if (pageView != null) {
            pageView.showError(errMsg);
        }
        if (apiException != null) {
            // The error's data is handed on unchecked as T, with the application context.
            onApiException(MyApplication.mContext, apiException.getCode(), errMsg, (T) apiException.getData());
        }
        onFailed(e, errMsg);
        // end() runs after the failure callbacks, so the dialog closes and onFinish comes last.
        end();
    }

    @Override
    public void onComplete() {
        // A stream that completes without an item still reaches onSucceed, with null.
        if (!succeeded) {
            if (pageView != null) {
                pageView.showContent();
            }
            onSucceed(null);
        }
        end();
    }

    private void end() {
        // progressDialog is set only when showProgressDialog() returned an Activity.
        if (progressDialog != null) {
            progressDialog.close();
        }
        onFinish();
    }

    /** Runs when the request starts. */
    protected void onBefore() {
    }

    /** The answer's data; null when the server sent none. */
    public abstract void onSucceed(T t);

    /**
     * The server answered with an error code. By default: an expired session (401) opens the
     * login screen, any other code toasts the server's message.
     */
    public void onApiException(Context context, Integer code, String errMsg, T t) {
        // code is an Integer and may be null; the check comes before unboxing.
        if (code != null && code == CODE_SESSION_EXPIRED) {
            LoginByPwdActivity.Companion.startForInvalid(context, errMsg);
        } else if (showToast()) {
            ToastUtils.show(errMsg);
        }
    }

    /**
     * Any failure, after onApiException for the server's errors. By default toasts the others
     * (network, HTTP and parse errors).
     */
    public void onFailed(Throwable e, String errMsg) {
        // Server errors were already toasted in onApiException, so this skips them to avoid a
        // second toast.
        if (!(e instanceof ApiException) && showToast()) {
            ToastUtils.show(errMsg);
        }
    }

    /** Runs last, after success or failure. */
    public void onFinish() {
    }

    /** Whether failures are toasted. */
    public boolean showToast() {
        return true;
    }

    /** An activity to show a loading dialog on while the request runs, or null for none. */
    public Context showProgressDialog() {
        return null;
    }

    /** A page whose loading, content and error states follow the request, or null. */
    public IPageView showPageView() {
        return null;
    }

    /**
     * Order matters. Timeouts, connection errors and MalformedJsonException are all IOExceptions,
     * so they must be tested before the IOException fallback.
     */
    private static String describe(Throwable e) {
        if (e instanceof SocketTimeoutException) {
            return "网络连接超时，请稍后重试";
        }
        if (e instanceof ConnectException || e instanceof UnknownHostException) {
            return "网络连接失败，请检查网络";
        }
        if (e instanceof HttpException) {
            return "服务器异常(" + ((HttpException) e).code() + ")";
        }
        if (e instanceof JsonParseException || e instanceof MalformedJsonException) {
            return "数据解析失败";
        }
        if (e instanceof IOException) {
            return "网络异常，请稍后重试";
        }
        return e.getMessage() != null ? e.getMessage() : "请求失败";
    }
}
