/*
 * Modal dialog that edits an aggregate template: the user picks count, sum, avg, max or min, or
 * types another, while the aggregated field is shown read-only. parseFormula fills the dialog from
 * an existing template and blocks until it closes; toTemplate then rebuilds the template text from
 * the choices.
 */
package com.obdatix.doc;

import com.hg.sql.SqlText;
import com.hg.swing.ComboItem;
import com.hg.swing.EditableComboBox;
import com.hg.swing.FormField;
import com.hg.swing.InputField;

import java.awt.BorderLayout;

public class StatDialog extends InputDialog 
{
	/**
	 * Source expression wrapped as s(...), taken from the parsed formula and written back
	 * unchanged by toTemplate.
	 */
	private String calibres;
	public StatDialog()
	{
		calibres = "";
		checkInput();
		setModal(true);
		setTitle("合计类型");
	}
	public void checkInput()
	{
		EditableComboBox iota = new EditableComboBox();
		iota.addItem(new ComboItem("count", "计数"));
		iota.addItem(new ComboItem("sum", "求和"));
		iota.addItem(new ComboItem("avg", "平均值"));
		iota.addItem(new ComboItem("max", "最大值"));
		iota.addItem(new ComboItem("min", "最小值"));
		iota.setEditable(true);
		items.add(new FormField("stat", "合计类型", iota));
		InputField bf = new InputField();
		bf.setEditable(false);
		items.add(new FormField("field", "合计项", bf));
        getContentPane().add(createTablePanel(), BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        setSize(300, 120);
        centerOnScreen();
	}
	
	public void parseFormula(String formula)
	{
		//"{%" ... "%}"
		formula = formula.substring(4, formula.length()-3);
		// After dropping the first four and last three characters the rest is split on commas:
		// piece 0 becomes calibres, and piece 1 fills field through SqlText.toFieldName unless it
		// begins with a dot; at least two pieces are needed.
		calibres = new StringBuffer("s(").append(formula.split(",")[0]).append(")").toString();
		if(!formula.split(",")[1].startsWith("."))
		{
		setValue("field", SqlText.toFieldName(formula.split(",")[1]));
		}
		setVisible(true);
	}
	public String toTemplate()
	{
		// E.g. stat sum, calibres s(x) and field price give {%sum(s(x), price)%}.
		return new StringBuffer("{%").append(getValue("stat")).append("(").append(calibres).append(", ").append(getValue("field")).append(")%}").toString();
	}
    
}
