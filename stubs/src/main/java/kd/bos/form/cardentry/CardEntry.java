// Stand-in for the Cosmic platform's card entry: a grid shown as cards, keeping the card selected and the state of each card's children.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    /** The rows of the entry the cards show. */
    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getEntryEntity(getKey()));
    }

    public String getEntryKey() {
        return getKey();
    }

    public void selectCard(int row) {
        select(row);
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            getState().put("visible[" + row + "]." + key, visible);
        }
    }

    public void setChildEnable(boolean enable, int row, String... keys) {
        for (String key : keys) {
            getState().put("enable[" + row + "]." + key, enable);
        }
    }
}
