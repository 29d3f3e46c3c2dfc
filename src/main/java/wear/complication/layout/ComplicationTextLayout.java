/*
 * Computes rects and text placement for body text, a title and two image areas. Each switches
 * between a normal and a fallback arrangement. shouldUseFallbackBounds picks the fallback, and
 * every method here except getBodyTextGravity and getTitleGravity goes through it. tempBounds is a
 * scratch rect for the alignment queries only.
 */
package wear.complication.layout;

import android.graphics.Rect;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationText;
import android.text.Layout;
import android.view.Gravity;

public final class ComplicationTextLayout extends ComplicationLayoutBase {
    private final Rect tempBounds = new Rect();

    @Override
    public final Layout.Alignment getBodyTextAlignment() {
        initBounds(this.tempBounds);
        // The fallback centres body text; otherwise it uses the normal alignment.
        return shouldUseFallbackBounds(this.tempBounds) ?
                Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL;
    }

    /**
     * rect must come straight from initBounds so the e_2.i test means the same in every caller.
     * Example: with data.f() and data.r() both null, the result is true whatever rect holds.
     */
    private boolean shouldUseFallbackBounds(Rect rect) {
        ComplicationData data = getData();
        return data.f() == null && data.r() == null
                || !androidx.media.e_2.i(rect);
    }

    @Override
    public final void computeBounds(Rect rect) {
        ComplicationData data = getData();
        initBounds(rect);
        // Fills only for data.f() without data.r(). computeSmallImageBounds fills only when
        // data.r() is set, so the two never both fill.
        if (data.f() != null && data.r() == null && !shouldUseFallbackBounds(rect)) {
            androidx.media.e_2.f(rect, rect);
        } else {
            rect.setEmpty();
        }
    }

    @Override
    public final void computeBodyTextBounds(Rect rect) {
        ComplicationData data = getData();
        initBounds(rect);
        // Flow: the fallback keeps the base bounds, otherwise e_2.g is applied first. In both
        // cases e_2.h is applied only when data.k() exists; without data.k(), the rect is left as
        // it is after those steps.
        boolean flag = shouldUseFallbackBounds(rect);
        ComplicationText text = data.k();
        if (flag) {
            if (text == null) {
                return;
            }
        } else {
            androidx.media.e_2.g(rect, rect);
            if (text == null) {
                return;
            }
        }
        androidx.media.e_2.h(rect, rect);
    }

    @Override
    public final int getBodyTextGravity() {
        // BOTTOM when data.k() exists. That is the only case in which computeTitleBounds is
        // non-empty.
        if (getData().k() == null) {
            return Gravity.CENTER_VERTICAL;
        } else {
            return Gravity.BOTTOM;
        }
    }

    @Override
    public final Layout.Alignment getTitleAlignment() {
        // Same rule as getBodyTextAlignment, so the body and the title always share an alignment.
        initBounds(tempBounds);
        if (shouldUseFallbackBounds(tempBounds)) {
            return Layout.Alignment.ALIGN_CENTER;
        } else {
            return Layout.Alignment.ALIGN_NORMAL;
        }
    }

    @Override
    public final void computeTitleBounds(Rect rect) {
        ComplicationData data = getData();
        initBounds(rect);
        // Without data.k() there is no title area.
        if (data.k() == null) {
            rect.setEmpty();
        } else {
            // e_2.g is skipped in the fallback, but e_2.c always runs on a non-empty title.
            if (!shouldUseFallbackBounds(rect)) {
                androidx.media.e_2.g(rect, rect);
            }
            androidx.media.e_2.c(rect, rect);
        }
    }

    @Override
    public final int getTitleGravity() {
        return Gravity.TOP;
    }

    @Override
    public final void computeSmallImageBounds(Rect rect) {
        ComplicationData data = getData();
        initBounds(rect);
        // Empty when data.r() is null or the fallback applies. Otherwise e_2.f is applied, the
        // same step computeBounds uses.
        if (data.r() == null || shouldUseFallbackBounds(rect)) {
            rect.setEmpty();
        } else {
            androidx.media.e_2.f(rect, rect);
        }
    }
}
