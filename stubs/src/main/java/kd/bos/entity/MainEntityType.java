// Stand-in for the Cosmic platform's entity type of a form: its name and its entries' types (one is made on first ask).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    private final Map<String, EntryType> entities = new LinkedHashMap<String, EntryType>() {
        private static final long serialVersionUID = 1L;

        @Override
        public EntryType get(Object key) {
            return computeIfAbsent((String) key, EntryType::new);
        }
    };

    public MainEntityType(String name) {
        super(name);
    }

    public Map<String, EntryType> getAllEntities() {
        return entities;
    }

    /** A copy whose entries take properties of their own. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(getName());
        entities.forEach((name, entry) -> copy.entities.put(name, entry.copy()));
        return copy;
    }
}
