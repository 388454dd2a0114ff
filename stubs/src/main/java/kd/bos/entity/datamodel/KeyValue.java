// Stand-in for the Cosmic platform's key and value pair (an export column: its field and caption).
package kd.bos.entity.datamodel;

public class KeyValue {

    public final String key;
    public final Object value;

    public KeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
