// Stand-in for the Cosmic platform's list column of a field: its key and caption.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn implements IListColumn {

    private String key;
    private LocaleString caption;

    public ListColumn() {
    }

    /** The host's column of a field of the list's metadata. */
    public ListColumn(String key) {
        this.key = key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getListFieldKey() {
        return key;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    /** The caption, the key where none was set. */
    public String getCaption() {
        return caption == null ? key : caption.toString();
    }
}
