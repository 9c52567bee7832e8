/*
 * Serializable holder of picker settings with plain getters and setters; mutilyMode, chooseMode,
 * showTool and isGreater start as true, the numbers start at zero, and the strings and the array
 * start as null.
 */
package com.jalnevio.filepicker.model;

import java.io.Serializable;

/**
 * 文件选择器的参数，由FilePicker填好后以"param"传给FilePickerActivity.
 */
public class ParamEntity implements Serializable {
    /**
     * A fixed serialVersionUID lets a stored instance be read back after compatible field changes,
     * because Java otherwise derives the ID from the shape of the class.
     */
    private static final long serialVersionUID = 1L;

    private String title;
    private int theme;
    private int iconStyle;
    private boolean mutilyMode = true;
    private String addText;
    private String path;
    private String notFoundFiles;
    /**
     * Left at its default of zero, which the getter's comment counts as no limit.
     */
    private int maxNum;
    private boolean chooseMode = true;
    private boolean showTool = true;
    /**
     * Held by reference: setFileTypes stores the caller's array without copying it, so later edits
     * to that array show through the getter.
     */
    private String[] fileTypes;
    private long fileSize;
    /**
     * The field is named isGreater, so its setter is setGreater and the bean property reads as
     * greater.
     */
    private boolean isGreater = true;
    private int roleType;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTheme() {
        return theme;
    }

    public void setTheme(int theme) {
        this.theme = theme;
    }

    public int getIconStyle() {
        return iconStyle;
    }

    public void setIconStyle(int iconStyle) {
        this.iconStyle = iconStyle;
    }

    public boolean isMutilyMode() {
        return mutilyMode;
    }

    public void setMutilyMode(boolean mutilyMode) {
        this.mutilyMode = mutilyMode;
    }

    /** 多选时底部按钮的文字，null时用默认文字 */
    public String getAddText() {
        return addText;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** 选择模式下什么都没选时的提示，null时用默认文字 */
    public String getNotFoundFiles() {
        return notFoundFiles;
    }

    public void setNotFoundFiles(String notFoundFiles) {
        this.notFoundFiles = notFoundFiles;
    }

    /** 最多可选的文件数，0及以下表示不限 */
    public int getMaxNum() {
        return maxNum;
    }

    public void setMaxNum(int maxNum) {
        this.maxNum = maxNum;
    }

    public boolean isChooseMode() {
        return chooseMode;
    }

    public void setChooseMode(boolean chooseMode) {
        this.chooseMode = chooseMode;
    }

    public boolean isShowTool() {
        return showTool;
    }

    public void setShowTool(boolean showTool) {
        this.showTool = showTool;
    }

    public String[] getFileTypes() {
        return fileTypes;
    }

    public void setFileTypes(String[] fileTypes) {
        this.fileTypes = fileTypes;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isGreater() {
        return isGreater;
    }

    public void setGreater(boolean greater) {
        isGreater = greater;
    }

    public void setRoleType(int roleType) {
        this.roleType = roleType;
    }
}
