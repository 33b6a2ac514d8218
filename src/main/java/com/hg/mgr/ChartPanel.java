/*
 * Shows a RowSet as a chart in a BorderLayout: a chart-type chooser in the north, and the chart or
 * a notice label in the center. setRowSet stores the rows and redraws, and choosing another type
 * redraws the stored rows. Each redraw removes the previous center component before adding the new
 * one, so only one is shown.
 */
package com.hg.mgr;

import com.hg.data.RowSet;
import com.hg.swing.ChartPanelFactory;
import com.hg.swing.ComboItem;
import com.hg.swing.DataTypeEditors;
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
	private EditableComboBox typeCombo = DataTypeEditors.createChartTypeCombo();
	private RowSet rowSet;
	private JComponent chart;

	public ChartPanel() {
		super(new BorderLayout());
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
		// Without this removal, each redraw would stack another component in the center region.
		if (chart != null) {
			remove(chart);
		}
		if (rowSet == null) {
			chart = new JLabel("没有查询结果", JLabel.CENTER);
		} else {
			try {
				// The selected item must be a ComboItem; its key names the chart type passed to
				// the factory.
				String type = ((ComboItem) typeCombo.getSelectedItem()).key;
				chart = new ChartPanelFactory().createChartPanel(rowSet, "", "", type);
			} catch (HgException e) {
				// A chart that cannot be built shows its error message in its place.
				chart = new JLabel(e.getMessage(), JLabel.CENTER);
			}
		}
		add(chart, BorderLayout.CENTER);
		revalidate();
		repaint();
	}
}
