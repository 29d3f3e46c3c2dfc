/*
 * Computes small image bounds by filling the rect from initBounds, then applying e_2.d in place.
 */
package wear.complication.layout;

import android.graphics.Rect;

public final class ComplicationBottomStartBounds extends ComplicationLayoutBase {
    @Override
    public final void computeSmallImageBounds(Rect rect) {
        initBounds(rect);
        androidx.media.e_2.d(rect, rect);
    }
}
