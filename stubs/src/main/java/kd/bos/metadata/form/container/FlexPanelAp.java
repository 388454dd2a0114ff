// Stand-in for the Cosmic platform's flex panel metadata: a container created at run time.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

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

    public Control createControl() {
        Container container = new Container();
        container.setKey(key);
        return container;
    }
}
