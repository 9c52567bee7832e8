package com.jalnevio.mvc.data.obj;

/**
 * One business tag ("其他标签") of a tag group, as listed by the server: its name, its id and
 * the id of the group it belongs to. Shown as a label in LabelsView.
 */
public class TagBean {
    private String name;
    private Integer id;
    private Integer groupId;

    public TagBean(String name, Integer id, Integer groupId) {
        this.name = name;
        this.id = id;
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public Integer getId() {
        return id;
    }

    public Integer getGroupId() {
        return groupId;
    }
}
