package com.hg.mgr;

import com.hg.data.RowSet;
import com.hg.swing.ChartPanelFactory;
import com.hg.swing.ComboItem;
import com.hg.swing.EditableComboBox;
import com.talvezo.util.HgException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 图表面板: charts the rows of the last SQL result, with a chooser of the chart type above.
 */
public class ChartPanel extends JPanel {
	private EditableComboBox typeCombo = new EditableComboBox();
	private RowSet rowSet;
	private JComponent chart;

	public ChartPanel() {
		super(new BorderLayout());
		typeCombo.addItem(new ComboItem(ChartPanelFactory.CHART_BAR, "柱图"));
		typeCombo.addItem(new ComboItem(ChartPanelFactory.CHART_BAR_3D, "立体柱图"));
		typeCombo.addItem(new ComboItem(ChartPanelFactory.CHART_HBAR, "横柱图"));
		typeCombo.addItem(new ComboItem(ChartPanelFactory.CHART_STACK, "堆积图"));
		typeCombo.addItem(new ComboItem(ChartPanelFactory.CHART_LINE, "折线图"));
		typeCombo.addItem(new ComboItem(ChartPanelFactory.CHART_AREA, "面积图"));
		typeCombo.addItem(new ComboItem(ChartPanelFactory.CHART_PIE, "饼图"));
		typeCombo.addItem(new ComboItem(ChartPanelFactory.CHART_PIE_3D, "立体饼图"));
		typeCombo.addItem(new ComboItem(ChartPanelFactory.CHART_RING, "环图"));
		typeCombo.addItem(new ComboItem(ChartPanelFactory.CHART_RADAR, "雷达图"));
		typeCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				redraw();
			}
		});
		JPanel top = new JPanel();
		top.add(new JLabel("图表类型"));
		top.add(typeCombo);
		add(top, BorderLayout.NORTH);
	}

	/** Charts rows in the chosen type; null shows a notice. */
	public void setRowSet(RowSet rows) {
		rowSet = rows;
		redraw();
	}

	private void redraw() {
		if (chart != null) {
			remove(chart);
		}
		if (rowSet == null) {
			chart = new JLabel("没有查询结果", JLabel.CENTER);
		} else {
			try {
				String type = ((ComboItem) typeCombo.getSelectedItem()).key;
				chart = new ChartPanelFactory().createChartPanel(rowSet, "", "", type);
			} catch (HgException e) {
				chart = new JLabel(e.getMessage(), JLabel.CENTER);
			}
		}
		add(chart, BorderLayout.CENTER);
		revalidate();
		repaint();
	}
}
