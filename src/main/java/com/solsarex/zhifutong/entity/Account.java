package com.solsarex.zhifutong.entity;

import java.io.Serializable;

/**
 * One choice in the payment and filter lists: an id (the filter code, "ALL" for everything), a
 * name, an icon and a select flag. Bank accounts from the server fill bankName, acctName and acctNo.
 * Java, because callers use both name and setName(), and both select and isSelect.
 */
public class Account implements Serializable {

    /**
     * No serialVersionUID is declared, so adding or renaming fields changes the computed one, and
     * earlier serialized copies no longer read back.
     */
    private String id;
    private String name;
    private int icon;
    private boolean select;
    private String bankName;
    private String acctName;
    private String acctNo;

    public Account() {
    }

    public Account(String id, String name, boolean select) {
        this.id = id;
        this.name = name;
        this.select = select;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    /**
     * getSelect() gives Kotlin the property select, and isSelect() the property isSelect. Both
     * read the one field, and setSelect writes it.
     */
    public boolean getSelect() {
        return select;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getAcctName() {
        return acctName;
    }

    public void setAcctName(String acctName) {
        this.acctName = acctName;
    }

    public String getAcctNo() {
        return acctNo;
    }

    public void setAcctNo(String acctNo) {
        this.acctNo = acctNo;
    }
}
