/*
 * Stand-in for org.askerov.dynamicgrid.BaseDynamicGridAdapter (no DynamicGrid artifact is served):
 * an adapter over the caller's own list. The screens reorder that list themselves when
 * DynamicGridView reports a move, so this adapter only reads it.
 */
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseDynamicGridAdapter extends BaseAdapter {

	private final List<?> items;

	/** columnCount is the grid's: the layout sets it on the DynamicGridView. */
	protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
