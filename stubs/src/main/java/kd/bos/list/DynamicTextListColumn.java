// Stand-in for the Cosmic platform's text column that a plug-in adds to a list: the group it goes in, its alignment.
package kd.bos.list;

public class DynamicTextListColumn extends ListColumn {

    private ListColumnGroup parent;
    private String parentViewKey;
    private String textAlign;

    public void setParent(ListColumnGroup parent) {
        this.parent = parent;
    }

    public void setParentViewKey(String parentViewKey) {
        this.parentViewKey = parentViewKey;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
