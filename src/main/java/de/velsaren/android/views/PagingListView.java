package de.velsaren.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import de.velsaren.android.core.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * List view that loads its items page by page: when the list is scrolled to its last row while
 * more items are expected and none are loading, it asks its Pagingable for more once; the owner
 * hands the page back through onFinishLoading. A loading footer can be shown below the rows.
 */
public class PagingListView extends ListView {

    /**
     * Asked for the next page when the list reaches its end.
     */
    public interface Pagingable {
        /**
         * Called from onScroll. The list then stays loading until onFinishLoading or
         * setIsLoading(false), so each page is asked for only once.
         */
        void onLoadMoreItems();
    }

    /**
     * Adapter over a growing list of items; onFinishLoading appends to it. getItem is left to the
     * subclasses, which may return whole rows of items.
     */
    public static abstract class PagingBaseAdapter<T> extends BaseAdapter {

        /**
         * onFinishLoading appends to this list from outside the adapter and then calls
         * notifyDataSetChanged.
         */
        protected List<T> items;

        public PagingBaseAdapter() {
            items = new ArrayList<T>();
        }

        public PagingBaseAdapter(List<T> items) {
            // A copy, so that pages can be appended whatever list was passed in.
            this.items = new ArrayList<T>(items);
        }

        public List<T> getItems() {
            return items;
        }

        public void removeAllItems() {
            items.clear();
            notifyDataSetChanged();
        }
    }

    private Pagingable pagingableListener;
    private boolean isLoading = false;
    /** False until the first page says otherwise, so nothing is asked for before it. */
    private boolean hasMoreItems = false;
    private ProgressBar loadingView;

    public PagingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The footer is added before any adapter is set, as older platforms require.
        FrameLayout footer = new FrameLayout(getContext());
        loadingView = new ProgressBar(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        params.topMargin = Constants.DP_8;
        params.bottomMargin = Constants.DP_8;
        footer.addView(loadingView, params);
        // Not selectable, so a tap on the footer gives no item click.
        addFooterView(footer, null, false);
        setFooterDividersEnabled(false);
        // Only the progress bar is hidden. The footer row stays in the list, so
        // getFooterViewsCount() is 1 in onScroll.
        setLoadingViewVisible(false);

        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The end is reached when the last row before the footer is visible.
                boolean atEnd = firstVisibleItem + visibleItemCount >= totalItemCount - getFooterViewsCount();
                if (atEnd && hasMoreItems && !isLoading && pagingableListener != null) {
                    // Set before the call, so scroll events during the callback do not ask again.
                    isLoading = true;
                    pagingableListener.onLoadMoreItems();
                }
            }
        });
    }

    public void setPagingableListener(Pagingable pagingableListener) {
        this.pagingableListener = pagingableListener;
    }

    /**
     * Shows or hides the loading footer below the rows.
     */
    public void setLoadingViewVisible(boolean visible) {
        loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setIsLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    /**
     * Appends a loaded page to the PagingBaseAdapter (also when it is wrapped for header or
     * footer views), records whether more pages follow and ends the loading state.
     */
    @SuppressWarnings("unchecked")
    public void onFinishLoading(boolean hasMoreItems, List newItems) {
        this.hasMoreItems = hasMoreItems;
        // Loading ends even when newItems is null. If hasMoreItems is true, the next scroll at the
        // end asks again.
        setIsLoading(false);
        setLoadingViewVisible(false);

        ListAdapter adapter = getAdapter();
        // addFooterView wraps the adapter set later, so getAdapter returns the wrapper and not the
        // PagingBaseAdapter.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        // With any other adapter or null items the rows are left alone, and the owner must update
        // its adapter itself.
        if (adapter instanceof PagingBaseAdapter && newItems != null) {
            PagingBaseAdapter pagingBaseAdapter = (PagingBaseAdapter) adapter;
            pagingBaseAdapter.items.addAll(newItems);
            pagingBaseAdapter.notifyDataSetChanged();
        }
    }
}
