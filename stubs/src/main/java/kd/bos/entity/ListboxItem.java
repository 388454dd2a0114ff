// Stand-in for the Cosmic platform's list box item: an id and a name.
package kd.bos.entity;

public class ListboxItem {

    private final String id;
    private final String name;

    public ListboxItem(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return id + "=" + name;
    }
}
