/*
 * Holds one page of a listing. It carries the requested page number and size, the total count
 * across all pages, and the items on this page. The values are stored as given.
 */
package ai.jaltetro.admin.core.dto.auth;

import java.util.List;

/**
 * 分页响应：页码、每页条数、总数与当前页数据。
 */
public class PagedResponse<T> {

    private int page;
    private int size;
    /**
     * A long rather than an int so totals beyond the int range fit, while page and size stay ints.
     */
    private long total;
    private List<T> items;

    public PagedResponse() {
    }

    /**
     * Stores the list reference as given; the class does not copy it or check that it fits size.
     */
    public PagedResponse(int page, int size, long total, List<T> items) {
        this.page = page;
        this.size = size;
        this.total = total;
        this.items = items;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    /**
     * May be null on an instance built with the no-arg constructor.
     */
    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }
}
