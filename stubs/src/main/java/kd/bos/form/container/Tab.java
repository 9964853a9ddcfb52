package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/**
 * Stand-in for the platform's tab: the current tab page and the listeners told when another is selected.
 */
public class Tab extends Container {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab = "";

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /**
     * The tab page shown, "" before the user selects one (the page the metadata opens with).
     */
    public String getCurrentTab() {
        return currentTab;
    }

    /**
     * Makes a tab page the current one, without telling the listeners.
     */
    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    /**
     * The user selects a tab page.
     */
    public void select(String tabKey) {
        currentTab = tabKey;
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
