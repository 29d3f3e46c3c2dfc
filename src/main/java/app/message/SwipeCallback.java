/*
 * Swipe-to-delete for message rows, with dragging disabled and only left swipes allowed. All
 * drawing and resetting is applied to the holder's viewForeground, so only that layer slides. A
 * finished swipe deletes the row through the fragment's adapter. If the list is then empty, the
 * fragment shows its empty view.
 */
package app.message;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import in.pribelix.mdm.ui.main.message.MessageAdapter$ViewHolder;

final class SwipeCallback extends ItemTouchHelper.SimpleCallback {

    final MessageFragment fragment;

    public SwipeCallback(MessageFragment messageFragment) {
        // 0 disables drag; LEFT is the only swipe direction accepted.
        super(0, ItemTouchHelper.LEFT);
        fragment = messageFragment;
    }

    @Override
    public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public final void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        // Resets the foreground layer moved during the swipe when the gesture ends or is
        // cancelled.
        getDefaultUIUtil().clearView(((MessageAdapter$ViewHolder) holder).viewForeground);
    }

    // Rewrites the relative direction bits of the flags according to the given direction
    @Override
    public final int convertToAbsoluteDirection(int flags, int direction) {
        // Bits outside the mask pass through unchanged, and with no masked bits set the flags are
        // returned as given. For flags 16 and direction 0, masked is 16 and the result is 4. For
        // direction 1, masked >> 1 is 8, which lies outside the mask, so the result is 8.
        int masked = flags & 3158064;
        int shifted = 0;
        if (masked != 0) {
            int result = flags & -3158065;
            if (direction == 0) {
                shifted = masked >> 2;
            } else {
                result |= (masked >> 1) & -3158065;
                shifted = ((masked >> 1) & 3158064) >> 2;
            }
            flags = result | shifted;
        }
        return flags;
    }

    @Override
    public final void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder holder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Translates only the foreground view by dX and dY.
        getDefaultUIUtil().onDraw(canvas, recyclerView, ((MessageAdapter$ViewHolder) holder).viewForeground, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public final void onChildDrawOver(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder holder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View viewForeground = ((MessageAdapter$ViewHolder) holder).viewForeground;
    }

    @Override
    public final void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
        if (holder != null) {
            MessageAdapter$ViewHolder messageHolder = (MessageAdapter$ViewHolder) holder;
        }
    }

    @Override
    public final void onSwiped(RecyclerView.ViewHolder holder, int direction) {
        // The adapter updates both the database and its list. The empty check then repeats
        // refreshMessages' view switch without querying the database again.
        fragment.adapter.deleteMessage(fragment.getContext(), holder.getAdapterPosition());
        if (fragment.adapter.getItemCount() == 0) {
            fragment.recyclerView.setVisibility(View.GONE);
            fragment.emptyView.setVisibility(View.VISIBLE);
        }
    }
}
