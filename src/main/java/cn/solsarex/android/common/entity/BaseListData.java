package cn.solsarex.android.common.entity;

import java.io.Serializable;

/**
 * One page of a paged list as the server sends it. A subclass holds the rows in a {@code list}
 * property (read through its {@code getList()}) and tells where the page starts and whether
 * another page may follow.
 */
public abstract class BaseListData<T> implements Serializable {

    /**
     * The offset of this page's first row, set by the caller that asked for the page (the server
     * does not send it). When null, {@link #getPageStart()} tells it. An Integer, not an int, so
     * that it stays apart from a subclass's own private int {@code start} (the JVM resolves a
     * field by name and type), and transient, so that Gson reads only the subclass's.
     */
    public transient Integer start;

    /** The number of rows of the whole list, as the server counts them. */
    public int total;

    /** The offset of this page's first row. */
    public abstract Integer getPageStart();

    /** Whether another page may follow this one. */
    public abstract Boolean isPageNext();
}
