// Stand-in for the Cosmic platform's text property of an entity type: it holds its name (the host keeps no caption or schema).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class TextProp {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(LocaleString displayName) {
        // the host shows no captions of properties
    }

    public void setDbIgnore(boolean dbIgnore) {
        // the host stores no schema
    }

    public void setAlias(String alias) {
        // the host stores no schema
    }
}
