/*
 * A modal dialog that builds an input form from a list of NamedValue parameters, picking a Swing
 * component for each item's type and keying the fields by item name. The constructor stores the
 * items, the document and the editor, then builds the whole form through checkInput. getValues2
 * reads every field back into a map by name, and setValues fills the fields from a map.
 */
package com.obdatix.doc;

import com.hg.jpd.DateField;
import com.hg.swing.OptionField;
import com.hg.swing.ColorButton;
import com.hg.swing.ColorEditor;
import com.hg.swing.FormField;
import com.hg.swing.IndexedValueListener;
import com.hg.swing.InputField;
import com.talvezo.util.AttrUtil;
import com.talvezo.util.HgException;

import java.awt.Color;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;

public class RunParamsDialog extends InputDialog {

	/**
	 * NamedValue elements; their list order decides the order of the fields on the form.
	 */
	public ArrayList paramItems;
	private XDoc doc;
	private JPanel panel;
	private DocEditor context;

	public JPanel getPanel() {
		return panel;
	}

	public RunParamsDialog(ArrayList paramItems, XDoc doc, DocEditor context) {
		setTitle("运行参数");
		this.paramItems = paramItems;
		this.doc = doc;
		this.context = context;
		// Must come after the three assignments above, because building the form reads paramItems,
		// doc and context.
		checkInput();
		setModal(true);
	}

	/**
	 * Builds one form field per item in paramItems order while summing a window height; the sum is
	 * capped at 500 and the scroll pane handles the overflow.
	 */
	public void checkInput() {
		int ht = 0;
		for (int i = 0; i < paramItems.size(); i++) {
			NamedValue item = (NamedValue) paramItems.get(i);
			JComponent comp = null;
			if (item.type.equals("textarea")) {
				comp = new ColorEditor();
				ht++;
			} else if (item.type.equals("list") || item.type.equals("combo")
			    || item.type.equals("select") || item.type.equals("radio") || item.type.equals("check")) {
				// The code passed to OptionField is 1 for list, combo and select, 2 for radio and
				// 3 for check.
				int type=1;
				if(item.type.equals("check")){
					type=3;
				}else if(item.type.equals("radio")){
					type=2;
				}
				// options prefixed with "sql:" are loaded from the document's data source
				if(item.note.startsWith("sql:")){
					try {
						comp = new OptionField(type,DocLoader.loadSqlOptions(doc, item.note));
					} catch (HgException e) {
					 // A failed option query still yields a field with an empty option list, so
					 // the dialog opens anyway.
					 comp = new OptionField(type,"");
					}
				}
				else{
					comp = new OptionField(type,item.note);
				}
			} else if (item.type.equals("password")) {
				comp = new JPasswordField();
			} else if (item.type.equals("hidden")) {
				comp = new InputField();
				// The hidden field still becomes a FormField and takes its value, so getValues2
				// returns its value like any other.
				comp.setVisible(false);
			}else if(item.type.equals("file")){
				comp = new IndexedValueListener(0);
			}else if(item.type.equals("image")){
				comp = new ImageSelectPanel(context);
			}
			else if(item.type.equals("color")){
				comp = new ColorButton(Color.BLACK);
			}
			else if(item.type.equals("date")){
				comp = new DateField();
			}
			else {
				// Any type not named above, including an empty one, falls back to a plain
				// InputField.
				comp = new InputField();
			}

			FormField field = new FormField(item.name, item.getDisplayName(),comp);
			if (item.type.equals("textarea")) {
				// A preferred width of 0 lets the layout decide the width. The text area is fixed
				// at 80 pixels tall and its row at 100.
				comp.setPreferredSize(new Dimension(0, 80));
				ht += 80;
				field.height = 100;
			} else {
				ht += comp.getPreferredSize().height;
				comp.setPreferredSize(new Dimension(0, comp.getPreferredSize().height));
			}
			field.setValue(item.value);
			items.add(field);
		}
		panel = this.createTablePanel();
		getContentPane().add(new JScrollPane(panel), "Center");
		getContentPane().add(createButtonPanel(), "South");
		// The 80 covers the button panel and window frame. For example, three plain fields
		// reporting 25 pixels each give 75 + 80 = 155, while large forms stop at 500 and scroll.
		ht += 80;
		if(ht>500) ht=500;
		setSize(400, ht);
		centerOnScreen();
	}

	public HashMap getValues2() {
		HashMap map = new HashMap();
		for (int i = 0; i < paramItems.size(); i++) {
			NamedValue item = (NamedValue) paramItems.get(i);
			// Items that share a name end up as a single map entry, holding the value read last.
			map.put(item.name, getValue(item.name));
		}
		return map;
	}

	public void setValues(HashMap map) {
		for (int i = 0; i < paramItems.size(); i++) {
			NamedValue item = (NamedValue) paramItems.get(i);
			// The field's current value is passed as the default, so a map without this name is
			// meant to leave the field as it is.
			setValue(item.name,AttrUtil.getString(map,item.name,getValue(item.name)));
		}
		
	}
}
