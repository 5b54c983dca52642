// Stand-in for IndexBar's BaseIndexPinyinBean (com.mcxtzhang.indexlib): an entry of an indexed list.
// Subclasses give the text to index (getTarget); IndexBarDataHelperImpl fills in its pinyin and
// its index tag (a letter A-Z, or "#").
package com.mcxtzhang.indexlib.IndexBar.bean;

public abstract class BaseIndexPinyinBean {

    private String baseIndexTag;
    private String baseIndexPinyin;

    public abstract String getTarget();

    public String getBaseIndexTag() {
        return baseIndexTag;
    }

    public void setBaseIndexTag(String baseIndexTag) {
        this.baseIndexTag = baseIndexTag;
    }

    public String getBaseIndexPinyin() {
        return baseIndexPinyin;
    }

    public void setBaseIndexPinyin(String baseIndexPinyin) {
        this.baseIndexPinyin = baseIndexPinyin;
    }
}
