package kd.bos.entity.report;

import java.util.List;

/**
 * Stand-in for the platform's report filter: the fast filter (null when none is filled) and the
 * filter panel's items.
 */
public class FilterInfo {
    private final FastFilter fastFilter;
    private final List<FilterItemInfo> filterItems;

    public FilterInfo(FastFilter fastFilter, List<FilterItemInfo> filterItems) {
        this.fastFilter = fastFilter;
        this.filterItems = filterItems;
    }

    public FastFilter getFastFilter() {
        return fastFilter;
    }

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }
}
