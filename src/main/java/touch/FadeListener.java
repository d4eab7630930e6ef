/*
 * Receives the released row's adapter position, which may be RecyclerView.NO_POSITION.
 */
package touch;

/** Told when a dragged row is let go, so the screen can fade out the hint shown during the drag. */
public interface FadeListener {
    void onFade(int position);
}
