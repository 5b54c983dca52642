// Stand-in for JVerification's PrivacyBean (cn.jiguang.verifysdk): a privacy document linked from
// the sign-in page; it keeps its values.
package cn.jiguang.verifysdk.api;

public class PrivacyBean {
    private final String name;
    private final String url;
    private final String separator;

    public PrivacyBean(String name, String url, String separator) {
        this.name = name;
        this.url = url;
        this.separator = separator;
    }
}
