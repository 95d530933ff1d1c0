package app.home;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page once the list is scrolled to within a few rows of its end. After a
 * request it waits until the list has grown before it asks again, so a page that brings nothing
 * ends the requests until resetState.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
	/** Rows left below the last visible one when the next page is asked for. */
	private static final int VISIBLE_THRESHOLD = 5;
	private final GridLayoutManager layoutManager;
	private int currentPage = 0;
	private int previousTotal = 0;
	private boolean loading = true;

	public EndlessScrollListener(GridLayoutManager layoutManager) {
		this.layoutManager = layoutManager;
	}

	public abstract void onLoadMore(int page);

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		int total = layoutManager.getItemCount();
		if (loading && total > previousTotal) {
			loading = false;
			previousTotal = total;
		}
		if (!loading && total > 0 && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= total) {
			loading = true;
			currentPage++;
			onLoadMore(currentPage);
		}
	}

	/** Starts counting again from the first page (after a full reload). */
	public void resetState() {
		currentPage = 0;
		previousTotal = 0;
		loading = true;
	}
}
