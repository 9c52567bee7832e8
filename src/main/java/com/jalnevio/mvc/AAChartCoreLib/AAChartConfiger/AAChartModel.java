/*
 * Fluent chart settings that AAChartView reads at draw time; each setter assigns one public field
 * and returns this for chaining.
 */
package com.jalnevio.mvc.AAChartCoreLib.AAChartConfiger;

import com.jalnevio.mvc.AAChartCoreLib.AAOptionsModel.AAPie;

/**
 * 图表配置，由AAChartView绘制。目前只绘制饼图（chartType "pie"）.
 */
public class AAChartModel {
    public String chartType = "pie";
    /**
     * Also fills the pie's inner hole; a value that cannot be parsed falls back to white.
     */
    public String backgroundColor = "#ffffff";
    public String title = "";
    public String subtitle = "";
    /** 各数据依次使用的颜色，如 "#ff0000"；不够或无法解析时用默认颜色 */
    public String[] colorsTheme;
    /**
     * When true, the view draws leader lines with labels and reserves 70dp on each side and 24dp
     * above and below the pie.
     */
    public boolean dataLabelsEnabled;
    /**
     * Only the first element is drawn.
     */
    public AAPie[] series;

    public AAChartModel chartType(String chartType) {
        this.chartType = chartType;
        return this;
    }

    public AAChartModel backgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public AAChartModel title(String title) {
        this.title = title;
        return this;
    }

    public AAChartModel subtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public AAChartModel colorsTheme(String[] colorsTheme) {
        this.colorsTheme = colorsTheme;
        return this;
    }

    public AAChartModel dataLabelsEnabled(boolean dataLabelsEnabled) {
        this.dataLabelsEnabled = dataLabelsEnabled;
        return this;
    }

    public AAChartModel series(AAPie[] series) {
        this.series = series;
        return this;
    }
}
