/*
 * Links a RecyclerView to a Paginator through a single scroll listener, created once per binder.
 * On each scroll event the listener forwards the last visible position and the item count. The two
 * attach calls don't depend on each other and may come in either order; scrolls that happen before
 * a paginator is attached are ignored.
 */
package pagination;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evnelio.monitor.utils.recycleview.Paginator;

/**
 * Feeds a RecyclerView's scroll position to a Paginator, so scrolling near the end of the list
 * loads the next page.
 */
public class PaginationBinder {

    private RecyclerView recyclerView;
    private Paginator paginator;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            // Only LinearLayoutManager and its subclasses provide findLastVisibleItemPosition, so
            // lists using any other layout manager never reach the paginator.
            if (paginator == null || !(view.getLayoutManager() instanceof LinearLayoutManager)) {
                return;
            }
            LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
            paginator.onScrolled(layoutManager.findLastVisibleItemPosition(), layoutManager.getItemCount());
        }
    };

    public void attachRecyclerView(RecyclerView recyclerView) {
        if (this.recyclerView != null) {
            this.recyclerView.removeOnScrollListener(scrollListener);
        }
        this.recyclerView = recyclerView;
        recyclerView.addOnScrollListener(scrollListener);
    }

    public void attachPaginator(Paginator paginator) {
        this.paginator = paginator;
    }
}
