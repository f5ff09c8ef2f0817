/*
 * Stand-in for org.askerov.dynamicgrid.DynamicGridView (no DynamicGrid artifact is served): a
 * GridView with an edit mode. In edit mode, moving the dragged cell over another reports
 * onDragPositionsChanged(from, to), and lifting the finger reports onActionDrop.
 */
package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class DynamicGridView extends GridView {

	public interface OnDragListener {
		void onDragStarted(int position);

		void onDragPositionsChanged(int oldPosition, int newPosition);
	}

	public interface OnDropListener {
		void onActionDrop();
	}

	private boolean editMode;
	private int dragPosition = INVALID_POSITION;
	private OnDragListener onDragListener;
	private OnDropListener onDropListener;

	public DynamicGridView(Context context) {
		super(context);
	}

	public DynamicGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnDragListener(OnDragListener listener) {
		onDragListener = listener;
	}

	public void setOnDropListener(OnDropListener listener) {
		onDropListener = listener;
	}

	public boolean isEditMode() {
		return editMode;
	}

	/**
	 * Unlike DynamicGridView, which lifts the cell into a floating image that follows the finger
	 * and animates the other cells aside, this stub draws nothing and only records the position.
	 */
	public void startEditMode(int position) {
		editMode = true;
		dragPosition = position;
		if (onDragListener != null) {
			onDragListener.onDragStarted(position);
		}
	}

	public void stopEditMode() {
		editMode = false;
		dragPosition = INVALID_POSITION;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!editMode) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				int target = pointToPosition((int) event.getX(), (int) event.getY());
				if (target != INVALID_POSITION && dragPosition != INVALID_POSITION && target != dragPosition) {
					int from = dragPosition;
					dragPosition = target;
					if (onDragListener != null) {
						onDragListener.onDragPositionsChanged(from, target);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (onDropListener != null) {
					onDropListener.onActionDrop();
				}
				break;
		}
		return true;
	}
}
