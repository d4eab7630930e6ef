/*
 * One query with no arguments, answered from the implementer's current state.
 */
package paging;

/**
 * Asked by the chart pager before a swipe: while the shown chart is busy (zoomed), paging is
 * blocked.
 */
public interface ChartStateSource {
    boolean shouldBlockPaging();
}
