/*
 * Shows one component at a time, filling a BorderLayout panel; setContent swaps it. The
 * EditableText value methods return an empty string and ignore input.
 */
package com.obdatix.doc;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ContentPanel extends JPanel implements com.hg.swing.EditableText
{
	public ContentPanel()
	{
		setLayout(new BorderLayout());
	}
	public void setContent(JComponent comp)
	{
		removeAll();
		add(comp,BorderLayout.CENTER);
	}
	public String getValue()
	{
		return "";
	}
	public void setValue(String newValue)
	{
	}
}
