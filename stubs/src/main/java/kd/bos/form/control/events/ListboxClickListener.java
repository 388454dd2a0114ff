// Stand-in for the Cosmic platform's list box listener.
package kd.bos.form.control.events;

public interface ListboxClickListener {

    void listboxClick(ListboxEvent listboxEvent);
}
