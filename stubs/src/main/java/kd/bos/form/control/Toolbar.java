// Stand-in for the Cosmic platform's toolbar: the listeners its item clicks reach.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** The host's view of the listeners of this toolbar's items. */
    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        itemClickListeners.clear();
    }
}
