/*
 * Chainable data holder; AAChartView reads index 0 of each row as the label, index 1 as the value,
 * and innerSize as a percentage.
 */
package com.jalnevio.mvc.AAChartCoreLib.AAOptionsModel;

/**
 * 饼图的一组数据：名称、内环大小（如"30%"，相对饼图直径）和数据行（每行 [名称, 数值]）.
 */
public class AAPie {
    public String name;
    public String innerSize;
    public Object[][] data;

    public AAPie name(String name) {
        this.name = name;
        return this;
    }

    public AAPie innerSize(String innerSize) {
        this.innerSize = innerSize;
        return this;
    }

    public AAPie data(Object[][] data) {
        this.data = data;
        return this;
    }
}
