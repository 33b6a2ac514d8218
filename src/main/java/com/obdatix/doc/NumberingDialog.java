/*
 * Modal dialog that collects a prefix, a sequence style and a suffix for list numbering, and joins
 * them into a format string. The constructor builds the three editable combo boxes through
 * checkInput. showFor records the variable name and, because the dialog is modal, blocks while it
 * is open. buildFormat reads the choices and the stored name afterwards.
 */
package com.obdatix.doc;

import com.hg.swing.BaseDialog;
import java.awt.BorderLayout;

import com.hg.swing.EditableComboBox;
import com.hg.swing.FormField;

public class NumberingDialog extends BaseDialog
{
	/**
	 * Builds the form. The fields must be added to items before createTablePanel lays them out,
	 * and each combo box stays editable so the user can type custom text.
	 */
	public void checkInput()
	{
		EditableComboBox preField=new EditableComboBox();
		preField.setEditable(true);
		preField.addItem("");
		preField.addItem("(");
		preField.addItem("[");
		preField.addItem("<");
		EditableComboBox sufField=new EditableComboBox();
		sufField.setEditable(true);
		sufField.addItem("");
		sufField.addItem("、");
		sufField.addItem(")");
		sufField.addItem("]");
		sufField.addItem(">");
		EditableComboBox seqField=new EditableComboBox();
		seqField.setEditable(true);
		seqField.addItem("1,2,3");
		seqField.addItem("a,b,c");
		seqField.addItem("A,B,C");
		seqField.addItem("一,二,三");
		seqField.addItem("壹,贰,叁");
		seqField.addItem("※");
		seqField.addItem("●");
		seqField.addItem("○");
		seqField.addItem("◆");
		seqField.addItem("◇");
		seqField.addItem("■");
		seqField.addItem("□");
		seqField.addItem("★");
		seqField.addItem("☆");
		items.add(new FormField("pre","前缀",preField));
		items.add(new FormField("seq","序号",seqField));
		items.add(new FormField("post","后缀",sufField));
		getContentPane().add(createTablePanel(),BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(),BorderLayout.SOUTH);
		setSize(240,160);
		centerOnScreen();
	}
	public NumberingDialog()
	{
		checkInput();
		setModal(true);
		setTitle("项目符号和编号");
	}
	public String buildFormat()
	{
		StringBuffer sb=new StringBuffer();
		sb.append(getValue("pre"));
		EditableComboBox seqBox=(EditableComboBox)findItem("seq").component;
		int pos=seqBox.getSelectedIndex();
		// The first five seq entries map by index to template expressions on the variable. For
		// example, variable n with prefix "(" and suffix ")" gives "({%n%})" at index 0 and
		// "({%char(96 + n)%})" at index 1.
		if(pos==0)
		{
			sb.append("{%").append(variableName).append("%}");
		}
		else if(pos==1)
		{
			sb.append("{%char(96 + ").append(variableName).append(")%}");
		}
		else if(pos==2)
		{
			sb.append("{%char(64 + ").append(variableName).append(")%}");
		}
		else if(pos==3)
		{
			sb.append("{%to_cnum(").append(variableName).append(")%}");
		}
		else if(pos==4)
		{
			sb.append("{%to_cbnum(").append(variableName).append(")%}");
		}
		else
		{
			// Symbol entries, and any other index, are copied in as literal text.
			sb.append(seqBox.getSelectedItem());
		}
		sb.append(getValue("post"));
		return sb.toString();
	}

	/**
	 * Set by showFor; the numbered formats in buildFormat embed it.
	 */
	private String variableName;

	public void showFor(String variableName)
	{
		this.variableName=variableName;
		setVisible(true);
	}
}
