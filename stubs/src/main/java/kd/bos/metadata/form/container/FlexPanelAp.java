// Stand-in for the Cosmic platform's flex panel metadata: a container created at run time.
package kd.bos.metadata.form.container;

import java.util.LinkedHashMap;
import java.util.Map;


public class FlexPanelAp {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLazyLoad(boolean lazyLoad) {
        // how the client loads the panel
    }

    public void setGrow(int grow) {
        // the panel's layout
    }

    public void setShrink(int shrink) {
        // the panel's layout
    }

    /** The metadata of the panel, as a container's addControls takes it. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        return control;
    }
}
