/*
 * Keeps one shared instance of dashboard chart sets, stored by an integer map number in a separate
 * map for each time period. Callers store sets with the put methods and read them back with
 * getCharts or hasCharts. Both read methods take a period code: 0 reads the daily map, 1 weekly, 2
 * monthly, 3 yearly and 4 lifetime. clearAll and the reset or clear methods empty maps without
 * replacing the instance, so getInstance keeps returning the same object.
 */
package app.dashboard.charts3;

import com.evnelio.common.models.DashboardCharts;

import java.util.HashMap;

public class DashboardChartsCache {

    /**
     * Created on the first getInstance call and kept for the rest of the process.
     */
    private static DashboardChartsCache instance;

    private HashMap<Integer, DashboardCharts> dailyCharts = new HashMap<>();
    private HashMap<Integer, DashboardCharts> weeklyCharts = new HashMap<>();
    private HashMap<Integer, DashboardCharts> monthlyCharts = new HashMap<>();
    private HashMap<Integer, DashboardCharts> yearlyCharts = new HashMap<>();
    private HashMap<Integer, DashboardCharts> lifetimeCharts = new HashMap<>();
    private HashMap<Integer, DashboardCharts> otherCharts = new HashMap<>();

    /**
     * Synchronized, so two threads making the first call at the same time still get one instance.
     */
    public static synchronized DashboardChartsCache getInstance() {
        if (instance == null) {
            instance = new DashboardChartsCache();
        }
        return instance;
    }

    /**
     * Swaps in a fresh empty map, so every weekly lookup misses until putWeeklyCharts stores a set
     * again.
     */
    public void resetWeeklyCharts() {
        weeklyCharts = new HashMap<>();
    }

    public void clearLifetimeCharts() {
        lifetimeCharts.clear();
    }

    /**
     * A second put with the same map number replaces the set stored before; the other put methods
     * behave the same way for their own periods.
     */
    public void putLifetimeCharts(DashboardCharts charts, int mapNumber) {
        if (lifetimeCharts == null) {
            lifetimeCharts = new HashMap<>();
        }

        lifetimeCharts.put(mapNumber, charts);
    }
    public void putDailyCharts(DashboardCharts charts, int mapNumber) {
        if (dailyCharts == null) {
            dailyCharts = new HashMap<>();
        }

        dailyCharts.put(mapNumber, charts);
    }

    public void putMonthlyCharts(DashboardCharts charts, int mapNumber) {
        if (monthlyCharts == null) {
            monthlyCharts = new HashMap<>();
        }

        monthlyCharts.put(mapNumber, charts);
    }

    public void putWeeklyCharts(DashboardCharts charts, int mapNumber) {
        if (weeklyCharts == null) {
            weeklyCharts = new HashMap<>();
        }
        weeklyCharts.put(mapNumber, charts);
    }

    public void putYearlyCharts(DashboardCharts charts, int mapNumber) {
        if (yearlyCharts == null) {
            yearlyCharts = new HashMap<>();
        }
        yearlyCharts.put(mapNumber, charts);
    }

    /**
     * Returns null when nothing is stored for the map number, and also for any period code outside
     * 0 to 4. For example, getCharts(3, 1) reads the weekly map under key 3.
     */
    public DashboardCharts getCharts(int mapNumber, int timePeriod) {
        DashboardCharts charts = null;
        switch (timePeriod) {
            case 1:
                charts = weeklyCharts.get(mapNumber);
                break;
            case 0:
                charts = dailyCharts.get(mapNumber);
                break;
            case 2:
                charts = monthlyCharts.get(mapNumber);
                break;
            case 3:
                charts = yearlyCharts.get(mapNumber);
                break;
            case 4:
                charts = lifetimeCharts.get(mapNumber);
                break;
        }
        return charts;
    }

    /**
     * True only when a non-null set is stored for that map number and period; an unknown period
     * code gives false.
     */
    public boolean hasCharts(int mapNumber,int timePeriod) {
        boolean hasCharts = false;
        switch (timePeriod) {
            case 4:
                hasCharts = lifetimeCharts != null && lifetimeCharts.get(mapNumber) != null;
                break;
            case 1:
                hasCharts = weeklyCharts != null && weeklyCharts.get(mapNumber) != null;
                break;
            case 0:
                hasCharts = dailyCharts != null && dailyCharts.get(mapNumber) != null;
                break;
            case 2:
                hasCharts = monthlyCharts != null && monthlyCharts.get(mapNumber) != null;
                break;
            case 3:
                hasCharts = yearlyCharts != null && yearlyCharts.get(mapNumber) != null;
                break;
        }

        return hasCharts;
    }

    /**
     * Empties every map, including otherCharts, but keeps the map objects, so later puts write
     * into the same maps.
     */
    public void clearAll() {
       if (dailyCharts != null) {
           dailyCharts.clear();
       }

       if (weeklyCharts != null)
       {
           weeklyCharts.clear();
       }

        if (monthlyCharts != null) {
            monthlyCharts.clear();
        }

        if (yearlyCharts != null)
        {
            yearlyCharts.clear();
        }

        if (otherCharts != null) {
            otherCharts.clear();
        }

        if (lifetimeCharts != null) {
            lifetimeCharts.clear();
        }
    }

}
