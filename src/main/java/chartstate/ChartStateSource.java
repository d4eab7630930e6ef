/*
 * Returns a plain boolean that is read on demand rather than reported through a callback.
 */
package chartstate;

/**
 * The period chart view (PeriodGraphView) answers whether its shown chart is busy.
 */
public interface ChartStateSource {
    boolean isChartBusy();
}
