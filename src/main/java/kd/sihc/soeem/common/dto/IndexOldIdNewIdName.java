/*
 * A mutable holder that links an indicator row to its group when a template is copied, keeping the
 * old and new group ids, the group name and the group's area code.
 */
package kd.sihc.soeem.common.dto;

/**
 * 复制模板时指标的分组对应：指标行号、原分组ID、新分组ID、分组名称及分组区域编码
 */
public class IndexOldIdNewIdName {

    private int index;
    /**
     * Both ids are boxed Longs, so either stays null until it is set.
     */
    private Long oldId;
    private Long newId;
    private String name;
    private String groupAreaCode;

    public void setIndex(int index) {
        this.index = index;
    }

    public Long getOldId() {
        return oldId;
    }

    public void setOldId(Long oldId) {
        this.oldId = oldId;
    }

    public Long getNewId() {
        return newId;
    }

    public void setNewId(Long newId) {
        this.newId = newId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroupAreaCode() {
        return groupAreaCode;
    }

    public void setGroupAreaCode(String groupAreaCode) {
        this.groupAreaCode = groupAreaCode;
    }
}
