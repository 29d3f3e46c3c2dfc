/*
 * Computes rects, alignment and gravity for an icon, text and short title. When e_2.i fails on the
 * base bounds, text placement is handed to an inner ComplicationTextOnlyLayout. setData, setStyle
 * and setStyleFlags each recompute iconBounds and resize the inner layout to it, so that layout
 * works in coordinates local to the icon. Its results are shifted by the top-left of iconBounds
 * back into this layout's space. Most methods call initBounds on every call instead of caching,
 * and each branch depends on e_2.i and on which of data.f(), data.p() and data.q() are null.
 */
package wear.complication.layout;

import android.graphics.Rect;
import android.support.wearable.complications.ComplicationData;
import android.text.Layout;
import android.view.Gravity;

public final class ComplicationIconLayout extends ComplicationLayoutBase {
    /**
     * 1/√2 is about 0.7071. Multiplied by 0.7 where it is used, it gives an e_2.m factor of about
     * 0.495.
     */
    private static final float INV_SQRT2 = (float) (1.0 / Math.sqrt(2.0));
    /**
     * Handles the branches where e_2.i fails. updateIconBounds keeps its size equal to iconBounds.
     */
    private final ComplicationTextOnlyLayout textStrategy;
    /**
     * Recomputed on each data or style change. Its left and top are the offset added to every
     * delegated result.
     */
    private final Rect iconBounds;
    /**
     * A scratch rect for the alignment and gravity queries, reused so those calls allocate
     * nothing.
     */
    private final Rect textBounds;

    /**
     * Does nothing until data is set, so iconBounds stays an empty all-zero rect until then.
     * iconBounds must be final before updateSize reads its width and height.
     */
    private void updateIconBounds() {
        ComplicationData data = getData();
        if (data != null) {
            computeIconBounds(iconBounds);
            // The inner layout is sized from the same rect that computeIconBounds produced, after
            // e_2.m with factor about 0.495.
            androidx.media.e_2.m(iconBounds, iconBounds, INV_SQRT2 * 0.7f);
            textStrategy.updateSize(iconBounds.width(), iconBounds.height(), getData());
        }
    }

    @Override
    public final void computeBounds(Rect rect) {
        ComplicationData data = getData();
        // getData() must be non-null here, unlike in updateIconBounds. If data.f() is null, the
        // rect is left empty.
        if (data.f() == null) {
            rect.setEmpty();
        } else {
            initBounds(rect);
            // Without data.p(), or when e_2.i holds for the base bounds, e_2.m is applied to rect
            // and iconBounds at 0.7. Otherwise the inner layout decides.
            if (data.p() == null || androidx.media.e_2.i(rect)) {
                androidx.media.e_2.m(rect, iconBounds, 0.7f);
            } else {
                textStrategy.computeBounds(rect);
                // Delegated bounds are local to iconBounds, so they are shifted by its top-left.
                // Example: a delegated rect starting at (2,3), with iconBounds at (10,20), ends up
                // starting at (12,23).
                rect.offset(iconBounds.left, iconBounds.top);
            }
        }
    }

    @Override
    public final void computeIconBounds(Rect rect) {
        initBounds(rect);
        // Uses e_2.f only when data.p() is set and e_2.i holds; every other case uses e_2.d. Both
        // branches then pass through e_2.m at 0.95.
        if (getData().p() == null || !androidx.media.e_2.i(rect)) {
            androidx.media.e_2.d(rect, rect);
        } else {
            androidx.media.e_2.f(rect, rect);
        }
        androidx.media.e_2.m(rect, rect, 0.95f);
    }

    @Override
    public final Layout.Alignment getTextAlignment() {
        // textBounds is scratch here; only the e_2.i test on it matters.
        initBounds(textBounds);
        if (androidx.media.e_2.i(textBounds)) {
            return Layout.Alignment.ALIGN_NORMAL;
        } else {
            return textStrategy.getTextAlignment();
        }
    }

    @Override
    public final void computeTextBounds(Rect rect) {
        ComplicationData data = getData();
        if (data.p() == null) {
            rect.setEmpty();
        } else {
            initBounds(rect);
            if (androidx.media.e_2.i(rect)) {
                // Both branches apply e_2.g. e_2.h is added only when data.q() is set and data.f()
                // is null.
                if (data.q() == null || data.f() != null) {
                    androidx.media.e_2.g(rect, rect);
                } else {
                    androidx.media.e_2.g(rect, rect);
                    androidx.media.e_2.h(rect, rect);
                }
            } else {
                textStrategy.computeTextBounds(rect);
                rect.offset(iconBounds.left, iconBounds.top);
            }
        }
    }

    @Override
    public final int getTextGravity() {
        ComplicationData data = getData();
        initBounds(textBounds);
        if (androidx.media.e_2.i(textBounds)) {
            // BOTTOM only when data.q() is present. In this branch, computeShortTitleBounds fills
            // only when data.q() and data.p() are both set.
            return data.q() != null ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL;
        } else {
            return textStrategy.getTextGravity();
        }
    }

    @Override
    public final Layout.Alignment getShortTitleAlignment() {
        // Reuses the text alignment, so any change to getTextAlignment also moves the short title.
        return getTextAlignment();
    }

    @Override
    public final int getShortTitleGravity() {
        return Gravity.TOP;
    }

    @Override
    public final void computeShortTitleBounds(Rect rect) {
        ComplicationData data = getData();
        // Needs both data.q() and data.p(). A short title without text gives an empty rect.
        if (data.q() == null || data.p() == null) {
            rect.setEmpty();
        } else {
            initBounds(rect);
            if (androidx.media.e_2.i(rect)) {
                androidx.media.e_2.g(rect, rect);
                // Starts with the same e_2.g step as computeTextBounds, then uses e_2.c where that
                // method uses e_2.h.
                androidx.media.e_2.c(rect, rect);
            } else {
                textStrategy.computeShortTitleBounds(rect);
                // Shifted into this layout's space, like the other delegated results.
                rect.offset(iconBounds.left, iconBounds.top);
            }
        }
    }

    @Override
    public final void setData(ComplicationData data) {
        // super.setData must run first so that updateIconBounds sees the new data through
        // getData().
        super.setData(data);
        updateIconBounds();
    }

    public ComplicationIconLayout() {
        super();
        this.textStrategy = new ComplicationTextOnlyLayout();
        this.iconBounds = new Rect();
        this.textBounds = new Rect();
    }

    @Override
    public final void setStyle(int i) {
        // Recomputes iconBounds and the inner layout's size after the base stores the value, as
        // setData does.
        super.setStyle(i);
        updateIconBounds();
    }

    @Override
    public final void setStyleFlags(int i) {
        // Same recomputation as setStyle, run after the base stores the flags.
        super.setStyleFlags(i);
        updateIconBounds();
    }
}
