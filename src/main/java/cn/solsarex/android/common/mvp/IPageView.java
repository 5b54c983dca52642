package cn.solsarex.android.common.mvp;

/**
 * A page that shows the state of the request that fills it: loading, its content, or the error
 * (from which the user can retry).
 */
public interface IPageView {

    void showLoading();

    void showContent();

    /**
     * errMsg may be null; PageStateLayout then shows an empty message.
     */
    void showError(String errMsg);
}
