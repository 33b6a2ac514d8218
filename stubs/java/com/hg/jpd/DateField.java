/*
 * A small working replacement of the maker's JPD library (com.hg.jpd), which no package registry
 * serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.jpd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JPopupMenu;
import javax.swing.JTextField;

/**
 * A date input: a text field holding a date as yyyy-MM-dd; a double click opens a calendar to
 * pick the date from.
 */
public class DateField extends JTextField {
	private static final String FORMAT = "yyyy-MM-dd";

	public DateField() {
		super(10);
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && isEnabled() && isEditable()) {
					showCalendar();
				}
			}
		});
	}

	private void showCalendar() {
		final JPopupMenu popup = new JPopupMenu();
		final CalendarPanel calendar = new CalendarPanel();
		try {
			calendar.setDate(new SimpleDateFormat(FORMAT).parse(getText().trim()));
		} catch (ParseException e) {
			calendar.setDate(new Date());
		}
		calendar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setText(new SimpleDateFormat(FORMAT).format(calendar.getDate()));
				popup.setVisible(false);
			}
		});
		popup.add(calendar);
		popup.show(this, 0, getHeight());
	}
}
