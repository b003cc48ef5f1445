package net.renberia.livesportsmanager.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that also takes an item click listener (Spinner's own throws) and reports to it each
 * pick, the item already selected included, as each setSelection.
 */
public class SpinnerSelectTeam extends Spinner {

    private OnItemClickListener itemClickListener;

    public SpinnerSelectTeam(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        if (itemClickListener != null) {
            itemClickListener.onItemClick(this, getSelectedView(), position, getItemIdAtPosition(position));
        }
    }
}
