/*
 * A small working replacement of the maker's JPD library (com.hg.jpd), which no package registry
 * serves. Written from its callers in this code base: only the members they use.
 */
package com.hg.jpd;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * A month calendar: the month with buttons to the previous and next month over a grid of its days.
 * Clicking a day selects it and notifies the action listeners.
 */
public class CalendarPanel extends JPanel {
	private static final String[] WEEK = { "日", "一", "二", "三", "四", "五", "六" };

	private final Calendar cal = Calendar.getInstance();
	private final JLabel month = new JLabel("", SwingConstants.CENTER);
	private final JPanel days = new JPanel(new GridLayout(7, 7));

	public CalendarPanel() {
		super(new BorderLayout());
		JPanel head = new JPanel(new BorderLayout());
		head.add(button("<", -1), BorderLayout.WEST);
		head.add(month, BorderLayout.CENTER);
		head.add(button(">", 1), BorderLayout.EAST);
		add(head, BorderLayout.NORTH);
		add(days, BorderLayout.CENTER);
		refresh();
	}

	private JButton button(String text, final int step) {
		JButton b = new JButton(text);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cal.add(Calendar.MONTH, step);
				refresh();
			}
		});
		return b;
	}

	public void setDate(Date date) {
		cal.setTime(date == null ? new Date() : date);
		refresh();
	}

	public Date getDate() {
		return cal.getTime();
	}

	/** Listeners hear of each day clicked; getDate() then gives it. */
	public void addActionListener(ActionListener l) {
		listenerList.add(ActionListener.class, l);
	}

	private void refresh() {
		month.setText(new SimpleDateFormat("yyyy-MM").format(cal.getTime()));
		days.removeAll();
		for (int i = 0; i < WEEK.length; i++) {
			days.add(new JLabel(WEEK[i], SwingConstants.CENTER));
		}
		Calendar c = (Calendar) cal.clone();
		c.set(Calendar.DAY_OF_MONTH, 1);
		int blank = c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		for (int i = 0; i < blank; i++) {
			days.add(new JLabel());
		}
		ButtonGroup group = new ButtonGroup();
		int n = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int d = 1; d <= n; d++) {
			final int day = d;
			JToggleButton b = new JToggleButton(String.valueOf(d));
			b.setMargin(new java.awt.Insets(0, 0, 0, 0));
			b.setSelected(d == cal.get(Calendar.DAY_OF_MONTH));
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cal.set(Calendar.DAY_OF_MONTH, day);
					ActionListener[] ls = listenerList.getListeners(ActionListener.class);
					for (int i = 0; i < ls.length; i++) {
						ls[i].actionPerformed(new ActionEvent(CalendarPanel.this, ActionEvent.ACTION_PERFORMED, "date"));
					}
				}
			});
			group.add(b);
			days.add(b);
		}
		for (int i = blank + n; i < 42; i++) {
			days.add(new JLabel());
		}
		days.revalidate();
		days.repaint();
	}
}
