package com.jalnevio.filepicker.utils;

/**
 * 文件选择器常量
 */
public class Constant {
    /** 选择结果的Intent键：ArrayList<String>，所选文件的绝对路径（与FilePickerActivity返回的"paths"一致） */
    public static final String RESULT_INFO = "paths";
}
