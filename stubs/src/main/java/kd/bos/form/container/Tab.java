// Stand-in for the Cosmic platform's tab container: the current tab page; making a page current tells the tab's listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {

    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** The host's metadata: the page the tab shows when the form opens. */
    public void setFirstPage(String tabKey) {
        currentTab = tabKey;
    }

    /** Makes a page current: the listeners hear of it when the page changes. */
    public void activeTab(String tabKey) {
        if (!tabKey.equals(currentTab)) {
            selectTab(tabKey);
        }
    }

    /** Selects a page, telling the listeners even when it is current already. */
    public void selectTab(String tabKey) {
        currentTab = tabKey;
        getState().put("currentTab", tabKey);
        TabSelectEvent event = new TabSelectEvent(this, tabKey);
        new ArrayList<>(tabSelectListeners).forEach(listener -> listener.tabSelected(event));
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        tabSelectListeners.clear();
    }
}
