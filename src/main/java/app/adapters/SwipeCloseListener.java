package app.adapters;

import com.daimajia.swipe.SwipeLayout;

/**
 * A one-shot listener. onClose reports the deletion of the bind-time account and position, then
 * passes itself to removeSwipeListener. All other callbacks do nothing.
 */
class SwipeCloseListener implements SwipeLayout.SwipeListener {
    final SwipeOpenClickListener owner;

    SwipeCloseListener(SwipeOpenClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClose(SwipeLayout layout) {
        owner.adapter.listener.onAccountDeleted(owner.account, owner.position);
        owner.viewHolder.swipeLayout.post(() -> owner.viewHolder.swipeLayout.removeSwipeListener(this));
    }

    @Override
    public void onStartOpen(SwipeLayout layout) {

    }

    @Override
    public void onOpen(SwipeLayout layout) {

    }

    @Override
    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

    }

    @Override
    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

    }

    @Override
    public void onStartClose(SwipeLayout layout) {

    }

}
