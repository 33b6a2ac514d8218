/*
 * Dialog for entering a name and a value, either to create an item or to edit an existing dom4j
 * element or attribute in place. The constructor builds the two form fields and the layout;
 * showNew or setup opens it in create mode (mode 0), and edit opens it in edit mode (mode 1) on a
 * given node. confirm checks the name for reserved characters before anything is written, and only
 * in edit mode writes the name and value back into the node. The extra button runs confirm and
 * then keeps the dialog ready for the next entry.
 */
package com.obdatix.doc;

import com.hg.swing.ColorEditor;
import com.hg.swing.FormField;
import com.hg.swing.InputField;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.dom4j.Element;
import org.dom4j.Node;

// 新建或编辑XML元素/属性的名称和值
public class AttributeEditDialog extends InputDialog {
	public Node node;
	private JButton newButton;
	/**
	 * Reset to false by setup and set to true by the extra button after its confirm call.
	 */
	protected boolean saved;

	public AttributeEditDialog() {
		checkInput();
		this.setModal(true);
	}

	public void checkInput() {
		// Both fields must be in items before createTablePanel runs, so that the table panel shows
		// them.
		items.add(new FormField("name", "名称", new InputField()));
		ColorEditor editor = new ColorEditor();
		FormField f = new FormField("value", "值", editor);
		f.width = 100;
		items.add(f);
		this.getContentPane().add(createTablePanel(), BorderLayout.CENTER);
		this.getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		this.setSize(280, 160);
		this.centerOnScreen();
	}

	public void showNew(String itemName) {
		// Both fields are cleared so that values from an earlier use do not carry over into a new
		// item.
		setValue("name", "");
		setValue("value", "");
		setup(itemName, true);
	}

	public void setup(String itemName, boolean isElement) {
		mode = 0;
		// The extra button is shown only when an element is being created; edit always hides it.
		newButton.setVisible(isElement);
		saved = false;
		setTitle("新建" + itemName);
		// The dialog is modal, so this call blocks until it closes, which is why saved and the
		// title are set before it.
		this.setVisible(true);
	}

	public void confirm() {
		// When checkNotEmpty reports a problem, the method returns without checking characters or
		// writing anything.
		if (this.checkNotEmpty("name"))
			return;
		String name = getValue("name");
		char[] keywords = { ' ', '<', '>', '"', '&', ':', '/', '@', '[', ']' };
		// Each reserved character found asks once: yes replaces every occurrence with '_' and
		// writes the result back to the field, so "a b" becomes "a_b"; no aborts the whole
		// confirm.
		for (int i = 0; i < keywords.length; i++) {
			if (name.indexOf(keywords[i]) >= 0) {
				if (JOptionPane.showConfirmDialog(null, "名称包含无效字符["
						+ keywords[i] + "],是否替换为[_]", "无效名称",
						JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					name = name.replace(keywords[i], '_');
					setValue("name", name);
				} else {
					return;
				}
			}
		}
		// 编辑模式下写回节点
		if (mode == 1) {
			if (node instanceof Element) {
				// Reads the field again rather than the local name, which holds the same value
				// once every replacement has been accepted.
				node.setName(getValue("name"));
				((Element) node).setText(getValue("value"));
			} else {
				if (node.getName().equals(getValue("name"))) {
					node.setText(getValue("value"));
				} else {
					// A different name means a new attribute is added to the same parent element
					// and the old one is removed, so the edited attribute is replaced rather than
					// renamed.
					node.getParent()
							.addAttribute(getValue("name"), getValue("value"));
					node.getParent().remove(node);
				}
			}
		}
		// In create mode nothing is written to a node here; only the name check runs before this
		// call.
		super.confirm();
	}

	public void edit(Node node) {
		mode = 1;
		setTitle("编辑" + (node instanceof Element ? "元素" : "属性"));
		newButton.setVisible(false);
		this.node = node;
		setValue("name", this.node.getName());
		setValue("value", this.node.getText());
		this.setVisible(true);
	}

	protected ArrayList createButtons() {
		ArrayList ret = super.createButtons();
		newButton = new JButton("保存新建");
		newButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				confirm();
				saved = true;
				findItem("name").component.requestFocus();
			}
		});
		// Placed at index 0 so that it comes before the buttons from the superclass; newButton is
		// assigned only here, and setup and edit use it.
		ret.add(0, newButton);
		return ret;
	}
}
