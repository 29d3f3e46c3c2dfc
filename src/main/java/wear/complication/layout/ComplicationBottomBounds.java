/*
 * Computes image bounds by filling the rect from initBounds, then passing it through e_2.d in
 * place.
 */
package wear.complication.layout;

import android.graphics.Rect;

public final class ComplicationBottomBounds extends ComplicationLayoutBase {
    @Override
    public final void computeImageBounds(Rect rect) {
        initBounds(rect);
        androidx.media.e_2.d(rect, rect);
    }
}
