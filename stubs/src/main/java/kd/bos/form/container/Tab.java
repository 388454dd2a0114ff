// Stand-in for the Cosmic platform's tab container: keeps the tab page made active and selected.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {

    public void activeTab(String tabKey) {
        getState().put("activeTab", tabKey);
    }

    public void selectTab(String tabKey) {
        getState().put("selectTab", tabKey);
    }
}
