package app.adapters;

import com.daimajia.swipe.SwipeLayout;

/**
 * A one-shot listener. f reports the deletion of the bind-time account and position, then passes
 * itself to P. All other callbacks do nothing.
 */
class SwipeCloseListener implements SwipeLayout.SwipeListener {
    final SwipeOpenClickListener owner;

    SwipeCloseListener(SwipeOpenClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void f(SwipeLayout layout) {
        owner.adapter.listener.onAccountDeleted(owner.account, owner.position);
        owner.viewHolder.swipeLayout.P(this);
    }

    @Override
    public void a(SwipeLayout layout) {

    }

    @Override
    public void b(SwipeLayout layout) {

    }

    @Override
    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

    }

    @Override
    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

    }

    @Override
    public void e(SwipeLayout layout) {

    }

}
