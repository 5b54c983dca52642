// Stand-in for JVerification's JVerifyUIConfig (cn.jiguang.verifysdk): the look of the one-click
// sign-in page. The stand-in shows no page, so the Builder only keeps the values it is given (the
// last one for each setting) and build() hands them to the config.
package cn.jiguang.verifysdk.api;

import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JVerifyUIConfig {

    private final Map<String, Object> values;

    private JVerifyUIConfig(Map<String, Object> values) {
        this.values = values;
    }

    public static class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();
        private final List<View> customViews = new ArrayList<>();

        private Builder put(String key, Object value) {
            values.put(key, value);
            return this;
        }

        public Builder setLogoOffsetY(int value) {
            return put("logoOffsetY", value);
        }

        public Builder setLogoImgPath(String value) {
            return put("logoImgPath", value);
        }

        public Builder setLogoHeight(int value) {
            return put("logoHeight", value);
        }

        public Builder setLogoWidth(int value) {
            return put("logoWidth", value);
        }

        public Builder setSloganTextColor(int value) {
            return put("sloganTextColor", value);
        }

        public Builder setSloganOffsetY(int value) {
            return put("sloganOffsetY", value);
        }

        public Builder setNumFieldOffsetY(int value) {
            return put("numFieldOffsetY", value);
        }

        public Builder setNumberColor(int value) {
            return put("numberColor", value);
        }

        public Builder setNavTransparent(boolean value) {
            return put("navTransparent", value);
        }

        public Builder setNavReturnImgPath(String value) {
            return put("navReturnImgPath", value);
        }

        public Builder setCheckedImgPath(String value) {
            return put("checkedImgPath", value);
        }

        public Builder setUncheckedImgPath(String value) {
            return put("uncheckedImgPath", value);
        }

        public Builder setLogBtnImgPath(String value) {
            return put("logBtnImgPath", value);
        }

        public Builder setLogBtnTextColor(int value) {
            return put("logBtnTextColor", value);
        }

        public Builder setLogBtnText(String value) {
            return put("logBtnText", value);
        }

        public Builder setLogBtnOffsetY(int value) {
            return put("logBtnOffsetY", value);
        }

        public Builder setLogBtnWidth(int value) {
            return put("logBtnWidth", value);
        }

        public Builder setLogBtnHeight(int value) {
            return put("logBtnHeight", value);
        }

        public Builder setPrivacyState(boolean value) {
            return put("privacyState", value);
        }

        public Builder setPrivacyCheckboxHidden(boolean value) {
            return put("privacyCheckboxHidden", value);
        }

        public Builder setPrivacyCheckboxSize(int value) {
            return put("privacyCheckboxSize", value);
        }

        public Builder setPrivacyTextCenterGravity(boolean value) {
            return put("privacyTextCenterGravity", value);
        }

        public Builder setPrivacyTextSize(int value) {
            return put("privacyTextSize", value);
        }

        public Builder setPrivacyWithBookTitleMark(boolean value) {
            return put("privacyWithBookTitleMark", value);
        }

        public Builder setPrivacyNameAndUrlBeanList(List<PrivacyBean> value) {
            return put("privacyNameAndUrlBeanList", value);
        }

        public Builder setPrivacyOffsetX(int value) {
            return put("privacyOffsetX", value);
        }

        public Builder setPrivacyNavColor(int value) {
            return put("privacyNavColor", value);
        }

        public Builder setPrivacyNavTitleTextColor(int value) {
            return put("privacyNavTitleTextColor", value);
        }

        public Builder setPrivacyNavReturnBtn(View value) {
            return put("privacyNavReturnBtn", value);
        }

        public Builder setAppPrivacyColor(int baseColor, int color) {
            return put("appPrivacyColor", new int[]{baseColor, color});
        }

        public Builder setPrivacyText(String beginText, String endText) {
            return put("privacyText", new String[]{beginText, endText});
        }

        public Builder enableHintToast(boolean enable, Toast toast) {
            return put("hintToast", enable ? toast : null);
        }

        /** finishFlag: whether a click on the view closes the page. */
        public Builder addCustomView(View view, boolean finishFlag, JVerifyUIClickCallback callback) {
            // The finishFlag and callback arguments are ignored, and only the view is kept: a
            // click on it neither calls onClicked nor closes a page. JVerification instead calls
            // the callback when the view is clicked.
            customViews.add(view);
            return put("customViews", customViews);
        }

        public JVerifyUIConfig build() {
            return new JVerifyUIConfig(new LinkedHashMap<>(values));
        }
    }
}
