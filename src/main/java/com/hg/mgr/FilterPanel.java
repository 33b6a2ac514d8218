/*
 * Builds one filter-condition row as a Swing panel: from left to right a blank button, an operator
 * combo box, a button labelled X and another blank button, all in a single GridBagLayout row. A
 * small main method shows the panel alone in an 800 by 600 frame.
 */
package com.hg.mgr;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;

import com.hg.swing.EditableComboBox;

public class FilterPanel extends JPanel {
	private JButton firstButton, secondButton, closeButton;
	private EditableComboBox operatorBox;

	// filter variables
	public int operatorIndex;

	public static void main(String[] agrs) {
		JFrame frame = new JFrame();
		frame.setSize(800, 600);
		frame.setContentPane(new FilterPanel());
		frame.setVisible(true);
	}

	/**
	 * 条件按钮
	 *
	 */
	static class FilterButton extends JButton {
		final FilterPanel panel;

		public FilterButton(FilterPanel panel, String text) {
			super(text);
			this.panel = panel;
			// Gray line border and no focus, the same look the operator box gets below.
			setBorder(LineBorder.createGrayLineBorder());
			setFocusable(false);
		}
	}

	public FilterPanel() {
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.weighty = 100;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.fill = GridBagConstraints.BOTH;
		int col = 0;

		firstButton = new FilterButton(this, " ");
		secondButton = new FilterButton(this, " ");
		closeButton = new FilterButton(this, "X");

		operatorBox = new EditableComboBox();
		operatorBox.setFocusable(false);

		operatorBox.setBorder(LineBorder.createGrayLineBorder());
		operatorBox.addItem("=");
		operatorBox.addItem(">");
		operatorBox.addItem(">=");
		operatorBox.addItem("<");
		operatorBox.addItem("<=");
		operatorBox.addItem("<>");

		c.gridx = col++;
		c.weightx = 20;
		add(firstButton, c);
		c.gridx = col++;
		c.weightx = 20;
		add(operatorBox, c);
		c.gridx = col++;
		c.weightx = 20;
		add(closeButton, c);
		// No new weightx is set, so this cell keeps the 20 left in c and the four cells split
		// spare width equally; c can be reused because add copies the constraints.
		c.gridx = col++;
		add(secondButton, c);
	}

}
