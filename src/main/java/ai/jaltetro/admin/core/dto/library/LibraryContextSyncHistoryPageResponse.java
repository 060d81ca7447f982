/*
 * Pages the sync history of one library context in the same shape as LibraryContextPageResponse,
 * with LibraryContextSyncHistory entities as content. Nothing here derives totalPages or hasNext
 * from total and pageSize, so the code filling it must keep them consistent; with total 0, content
 * is empty and hasNext false.
 */
package ai.jaltetro.admin.core.dto.library;

import ai.jaltetro.admin.core.entity.library.LibraryContextSyncHistory;

import java.util.List;

/**
 * One page of sync runs of a context; page is 1-based.
 */
public class LibraryContextSyncHistoryPageResponse {

    private List<LibraryContextSyncHistory> content;
    private int page;
    private int pageSize;
    private long total;
    private int totalPages;
    /**
     * Primitive, so it reads false until set, the same as a page with no successor.
     */
    private boolean hasNext;

    public List<LibraryContextSyncHistory> getContent() {
        return content;
    }

    public void setContent(List<LibraryContextSyncHistory> content) {
        this.content = content;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public boolean isHasNext() {
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }
}
