// Stand-in for the Cosmic platform's list box control: its items, the active item, and the listeners of a click on an item.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

public class Listbox extends Control {

    private final List<ListboxClickListener> listboxClickListeners = new ArrayList<>();

    public void addListboxClickListener(ListboxClickListener listener) {
        listboxClickListeners.add(listener);
    }

    public void addItems(List<ListboxItem> items) {
        getState().put("items", new ArrayList<>(items));
    }

    public void activeItem(String itemId) {
        getState().put("activeItem", itemId);
    }

    /** Asks the client to click an item; the host's user does that with its own action. */
    public void listboxClick(String itemId) {
        getState().put("clicked", itemId);
    }

    /** The host's click on an item: the listeners hear of it. */
    public void click(String itemId) {
        activeItem(itemId);
        ListboxEvent event = new ListboxEvent(this, itemId);
        new ArrayList<>(listboxClickListeners).forEach(listener -> listener.listboxClick(event));
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        listboxClickListeners.clear();
    }
}
