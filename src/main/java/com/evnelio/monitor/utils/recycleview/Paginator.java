/*
 * Tracks a page counter and an in-flight flag for a scrolling list, turning scroll reports into at
 * most one onLoadMore per page. The host sets the total, the binder feeds onScrolled, and the host
 * clears loading once the page lands; until then further scrolls are ignored.
 */
package com.evnelio.monitor.utils.recycleview;

/**
 * Decides when the next page of a list is due. It asks its listener for more once the last
 * visible row comes within {@code threshold} rows of the end, while not all rows are loaded and
 * no page is on its way. The host calls setLoading(false) when a page has arrived.
 */
public class Paginator {

    public interface Listener {
        void onLoadMore(int currentPage, int totalItemCount);
    }

    private final int threshold;
    private Listener listener;
    private int totalCount;
    private boolean loading;
    private int currentPage;

    public Paginator(int threshold) {
        this.threshold = threshold;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
        // A total of zero restarts counting, so the next request asks for page 1 again.
        if (totalCount == 0) {
            currentPage = 0;
        }
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Called by the PaginationBinder on each scroll with the list's state. The list holds one
     * header row besides the loaded rows, so more than totalCount rows means all are loaded.
     */
    public void onScrolled(int lastVisiblePosition, int itemCount) {
        if (loading || listener == null || itemCount > totalCount) {
            return;
        }
        // With threshold 5, totalCount 40 and itemCount 20, reaching position 15 gives 15 + 5 >=
        // 20 and requests page 1; position 14 does not.
        if (lastVisiblePosition + threshold >= itemCount) {
            // Set before the callback, so a scroll reported from inside onLoadMore cannot request
            // a second page.
            loading = true;
            currentPage++;
            listener.onLoadMore(currentPage, itemCount);
        }
    }
}
