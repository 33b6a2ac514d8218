/*
 * Button showing a down-arrow icon that opens its own popup menu just below itself when clicked.
 * The same menu is also registered with a PopupMenuManager, and getPopup lets callers add items to
 * it.
 */
package com.obdatix.doc;

import com.hg.swing.PopupMenuManager;
import com.hg.swing.Resource;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

// 下拉按钮，点击后弹出对应菜单
public class DropdownButton extends JButton {
	private JPopupMenu popup = new JPopupMenu();

	public JPopupMenu getPopup() {
		return popup;
	}

	public DropdownButton(String tooltip) {
		super(Resource.getIcon("adown"));
		setToolTipText(tooltip);
		this.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JButton clickedButton = (JButton) e.getSource();
				JComponent com = null;
				// Inside a JPopupMenu the menu is shown relative to that popup's root pane, and
				// when that is null it falls back to the button itself.
				if (clickedButton.getParent() instanceof JPopupMenu) {
					com = ((JPopupMenu) clickedButton.getParent())
							.getRootPane();
				}
				if (com == null) {
					com = clickedButton;
				}
				// Converts the button's bottom-left corner into the coordinates of the chosen
				// component.
				Point p = SwingUtilities.convertPoint(clickedButton, 0,
						clickedButton.getHeight(), com);
				popup.show(com, p.x, p.y);
			}
		});
		new PopupMenuManager().registerPopupMenu(this, popup);
	}
}
