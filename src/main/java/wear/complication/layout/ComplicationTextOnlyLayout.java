/*
 * Computes rects, alignment and gravity for text, for an area that depends on data.f(), and for a
 * short title that depends on data.q(). Each method re-reads getData() and initBounds, so results
 * follow the latest data with no cached state except the scratch tempBounds.
 * ComplicationIconLayout resizes an instance of this class and offsets its results.
 */
package wear.complication.layout;

import android.graphics.Rect;
import android.support.wearable.complications.ComplicationData;
import android.text.Layout;
import android.view.Gravity;

public final class ComplicationTextOnlyLayout extends ComplicationLayoutBase {
    private final Rect tempBounds;

    public ComplicationTextOnlyLayout() {
        this.tempBounds = new Rect();
    }

    @Override
    public final Layout.Alignment getTextAlignment() {
        ComplicationData data = getData();
        initBounds(tempBounds);
        // Centred unless e_2.i holds and data.f() is set. Example: when data.f() is null, the
        // result is CENTER whatever the bounds are.
        if (!androidx.media.e_2.i(this.tempBounds) || data.f() == null) {
            return Layout.Alignment.ALIGN_CENTER;
        }
        return Layout.Alignment.ALIGN_NORMAL;
    }

    @Override
    public final void computeTextBounds(Rect rect) {
        ComplicationData data = getData();
        initBounds(rect);
        // Three cases. If data.f() is set, apply e_2.g, or e_2.d then e_2.c when e_2.i fails. If
        // only data.q() is set, apply e_2.h. If neither is set, the base bounds stay as they are.
        if (data.f() != null) {
            if (androidx.media.e_2.i(rect)) {
                androidx.media.e_2.g(rect, rect);
            } else {
                androidx.media.e_2.d(rect, rect);
                androidx.media.e_2.c(rect, rect);
            }
        } else if (data.q() != null) {
            androidx.media.e_2.h(rect, rect);
        }
    }

    @Override
    public final int getTextGravity() {
        ComplicationData data = getData();
        // Returns BOTTOM under exactly the condition that makes computeShortTitleBounds non-empty.
        if (data.q() == null || data.f() != null) {
            return Gravity.CENTER_VERTICAL;
        } else {
            return Gravity.BOTTOM;
        }
    }

    @Override
    public final Layout.Alignment getShortTitleAlignment() {
        return getTextAlignment();
    }

    @Override
    public final int getShortTitleGravity() {
        return Gravity.TOP;
    }

    @Override
    public final void computeBounds(Rect rect) {
        // Empty whenever data.f() is null, the same condition that makes computeTextBounds skip
        // its data.f() branch.
        if (getData().f() == null) {
            rect.setEmpty();
        } else {
            initBounds(rect);
            if (androidx.media.e_2.i(rect)) {
                androidx.media.e_2.f(rect, rect);
            } else {
                // When e_2.i fails, e_2.d, e_2.h and e_2.d again are applied in place. Each step
                // reads the previous result, so the order matters.
                androidx.media.e_2.d(rect, rect);
                androidx.media.e_2.h(rect, rect);
                androidx.media.e_2.d(rect, rect);
            }
        }
    }

    @Override
    public final void computeShortTitleBounds(Rect rect) {
        ComplicationData data = getData();
        // Fills only when data.q() is set and data.f() is not. This pairs with the BOTTOM case of
        // getTextGravity.
        if (data.f() != null || data.q() == null) {
            rect.setEmpty();
            return;
        }
        initBounds(rect);
        // Unlike computeTextBounds, there is no e_2.i test: the title always comes from e_2.c
        // applied to the base bounds.
        androidx.media.e_2.c(rect, rect);
    }
}
