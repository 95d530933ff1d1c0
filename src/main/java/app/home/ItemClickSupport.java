/*
 * Wires the row clicks and long clicks of one RecyclerView to two listeners that can be swapped,
 * passing each the row's adapter position. The constructor stores the instance in the view's tag
 * and installs a child-attach listener that puts the shared handlers on each row as it attaches.
 * addTo reuses the tagged instance, so the attach listener is installed only once per
 * RecyclerView. The handlers read the listener fields on every click, so setting a listener later
 * takes effect at once.
 */
package app.home;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.apostle.joshua.selman.messages.R;

/**
 * Click and long-click listeners for the rows of a RecyclerView, handed the row's adapter position.
 * One instance per RecyclerView, kept in the view's tag, so calling addTo again returns it. Header
 * and ad slots (view types 0 and below) take no clicks.
 */
public class ItemClickSupport {
	private final RecyclerView recyclerView;
	private OnItemClickListener onItemClickListener;
	private OnItemLongClickListener onItemLongClickListener;

	private final View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The position is looked up at click time, so a row moved by inserts or removals
			// reports where it is now. NO_POSITION, as for a row being removed, is dropped.
			int position = recyclerView.getChildAdapterPosition(v);
			if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
				onItemClickListener.onItemClicked(recyclerView, position, v);
			}
		}
	};
	private final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			int position = recyclerView.getChildAdapterPosition(v);
			// With no listener or no position this returns false, so the long press is not
			// consumed; otherwise the listener's answer decides.
			return onItemLongClickListener != null && position != RecyclerView.NO_POSITION
					&& onItemLongClickListener.onItemLongClicked(recyclerView, position, v);
		}
	};

	private ItemClickSupport(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
		recyclerView.setTag(R.id.item_click_support, this);
		recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
			@Override
			public void onChildViewAttachedToWindow(View view) {
				// View types 0 and below (header, ads) never get the handlers, and a recycled row
				// gets them again each time it attaches.
				if (ItemClickSupport.this.recyclerView.getChildViewHolder(view).getItemViewType() > 0) {
					view.setOnClickListener(onClickListener);
					view.setOnLongClickListener(onLongClickListener);
				}
			}

			@Override
			public void onChildViewDetachedFromWindow(View view) {
			}
		});
	}

	public static ItemClickSupport addTo(RecyclerView view) {
		ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
		return support != null ? support : new ItemClickSupport(view);
	}

	public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
		return this;
	}

	public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
		onItemLongClickListener = listener;
		return this;
	}

	public interface OnItemClickListener {
		void onItemClicked(RecyclerView recyclerView, int position, View v);
	}

	public interface OnItemLongClickListener {
		boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
	}
}
