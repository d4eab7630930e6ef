/*
 * Requires implementors to report one moment as a long.
 */
package app.chart.comparison;

public interface Timestamped {
    long getTimestamp();
}
