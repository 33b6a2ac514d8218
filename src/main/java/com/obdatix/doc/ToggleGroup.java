package com.obdatix.doc;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * A collapsible group of palette buttons: an arrow toggle (tooltip = title) that shows or hides
 * the buttons after it.
 */
public class ToggleGroup extends JPanel {
	private JToggleButton arrow = new JToggleButton("»");
	private JToggleButton[] buttons;
	private boolean hideWhenCollapsed;

	/** hideWhenCollapsed: the buttons are hidden while the group is collapsed. */
	public ToggleGroup(String title, JToggleButton[] buttons, boolean hideWhenCollapsed) {
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		setOpaque(false);
		this.buttons = buttons;
		this.hideWhenCollapsed = hideWhenCollapsed;
		arrow.setToolTipText(title);
		arrow.setFocusable(false);
		arrow.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setSelected(arrow.isSelected());
			}
		});
		add(arrow);
		// The buttons stay where they are in the owner's bar; the group only shows or hides them.
		setSelected(false);
	}

	/** Expands (true) or collapses the group. */
	public void setSelected(boolean expanded) {
		arrow.setSelected(expanded);
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setVisible(expanded || !hideWhenCollapsed);
		}
		revalidate();
	}

	public boolean isSelected() {
		return arrow.isSelected();
	}
}
