package com.hg.swing;

/**
 * Editors of typed values; for now the chart type choice.
 */
public class DataTypeEditors {
  /**
   * The chart types, by the keys that ChartPanelFactory draws (its CHART_* constants).
   */
  private static final String[][] CHART_TYPES = {
      { "pie", "饼图" }, { "pie3d", "3D饼图" }, { "ring", "环形图" },
      { "bar", "柱状图" }, { "bar3d", "3D柱状图" }, { "hbar", "横向柱状图" },
      { "hbar3d", "3D横向柱状图" }, { "stack", "堆积柱状图" }, { "stack3d", "3D堆积柱状图" },
      { "hstack", "横向堆积柱状图" }, { "hstack3d", "3D横向堆积柱状图" }, { "line", "折线图" },
      { "line3d", "3D折线图" }, { "area", "面积图" }, { "scatter", "散点图" },
      { "bubble", "气泡图" }, { "gant", "甘特图" }, { "thermometer", "温度计" },
      { "meter", "仪表盘" }, { "radar", "雷达图" } };

  /**
   * A combo box of the chart types as ComboItems.
   */
  public static EditableComboBox createChartTypeCombo() {
    EditableComboBox combo = new EditableComboBox();
    for (int i = 0; i < CHART_TYPES.length; i++) {
      combo.addItem(new ComboItem(CHART_TYPES[i][0], CHART_TYPES[i][1]));
    }
    return combo;
  }
}
