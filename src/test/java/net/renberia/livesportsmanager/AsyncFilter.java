/*
 * A Robolectric shadow on Filter whose filter method calls straight through to the framework's
 * real code.
 */
package net.renberia.livesportsmanager;

import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/** Filters lists in the background as Android does, where Robolectric's own filter answers at once. */
@Implements(Filter.class)
public class AsyncFilter {
    /**
     * The Filter instance being shadowed, injected by Robolectric.
     */
    @RealObject
    private Filter filter;

    @Implementation
    protected void filter(CharSequence constraint, Filter.FilterListener listener) {
        // @Direct reaches the real method past the shadow; a plain call would come back here and
        // recurse.
        reflector(Original.class, filter).filter(constraint, listener);
    }

    @ForType(Filter.class)
    interface Original {
        @Direct
        void filter(CharSequence constraint, Filter.FilterListener listener);
    }
}
