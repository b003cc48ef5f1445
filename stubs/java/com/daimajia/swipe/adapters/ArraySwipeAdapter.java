/*
 * Stand-in for the ArraySwipeAdapter of the AndroidSwipeLayout library, which no registry serves
 * here: an ArrayAdapter whose rows are SwipeLayouts; the subclass names the SwipeLayout of a row.
 */
package com.daimajia.swipe.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public abstract class ArraySwipeAdapter<T> extends ArrayAdapter<T> {

    public ArraySwipeAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    public abstract int getSwipeLayoutResourceId(int position);
}
