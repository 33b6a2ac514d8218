/*
 * Field button that edits an eight-character string of '0'/'1' line bits and shows it as a
 * 16-pixel icon. Clicking the button opens one popup shared by every picker. The preset buttons
 * and the OK button end in confirmSelection, which calls the static resultListener installed by
 * the picker that opened the popup and then hides it. That listener writes the toggle states back
 * as text and fires a change, and setText redraws the icon. An empty string stands for the default
 * four-edge box.
 */
package com.obdatix.doc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import com.talvezo.util.TextUtils;

public class PatternPicker extends com.hg.swing.FieldButtonPanel
{
	/**
	 * Built once in the static block and shared by all instances.
	 */
	public static JPopupMenu popup=new JPopupMenu();
	/**
	 * Replaced on each handleButton, so the result goes to the picker that opened the popup last;
	 * it must be set before confirmSelection runs.
	 */
	public static ActionListener resultListener;
	public static JComponent placeholderComponent;
	/**
	 * Index i toggles bit i: 0 left edge, 1 top, 2 right, 3 bottom, 4 diagonal from top-left, 5
	 * diagonal from top-right, 6 middle horizontal, 7 middle vertical, matching patternIcon.
	 */
	static JToggleButton[] bitButtons;
	public void setText(String text)
	{
		super.setText(text);
		// Keeps the icon in step with the text; an empty text shows the four-edge box.
		button.setIcon(patternIcon(text));
	}
	protected void handleButton()
	{
		// Opening the popup only installs this picker as the receiver; the toggles keep whatever
		// state they last had.
		resultListener=new ActionListener(){
			public void actionPerformed(ActionEvent evt)
			{
				setText(getSelectedBits());
				fireChange();
			}
		};

		popup.show(this,0,getHeight());
	}
	static
	{
		popup.setLayout(new BorderLayout());
		JPanel bitBox=new JPanel(new BorderLayout());
		bitButtons=new JToggleButton[8];
		for(int i=0;i<bitButtons.length;i++)
		{
			bitButtons[i]=new JToggleButton(" ");
		}
		bitButtons[4]=new JToggleButton("\\");
		bitButtons[5]=new JToggleButton("/");
		bitButtons[6]=new JToggleButton("-");
		bitButtons[7]=new JToggleButton("|");
		// Buttons sit where their lines fall: the edges at west, north, east and south. The two
		// diagonal toggles flank the top one, and the two middle-line toggles flank the bottom
		// one.
		bitBox.add(bitButtons[0],BorderLayout.WEST);
		JPanel zLayoutBox=new JPanel(new BorderLayout());
		zLayoutBox.add(bitButtons[1],BorderLayout.CENTER);
		zLayoutBox.add(bitButtons[4],BorderLayout.WEST);
		zLayoutBox.add(bitButtons[5],BorderLayout.EAST);
		bitBox.add(zLayoutBox,BorderLayout.NORTH);
		bitBox.add(bitButtons[2],BorderLayout.EAST);
		zLayoutBox=new JPanel(new BorderLayout());
		zLayoutBox.add(bitButtons[3],BorderLayout.CENTER);
		zLayoutBox.add(bitButtons[6],BorderLayout.WEST);
		zLayoutBox.add(bitButtons[7],BorderLayout.EAST);
		bitBox.add(zLayoutBox,BorderLayout.SOUTH);
		JButton reverseButton=new JButton("反选");
		// Inverts all eight toggles without confirming; OK or a preset still has to be pressed.
		reverseButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt)
			{
				for(int i=0;i<bitButtons.length;i++)
				{
					bitButtons[i].setSelected(!bitButtons[i].isSelected());
				}
			}
		});
		bitBox.add(reverseButton,BorderLayout.CENTER);

		// Traced through patternIcon: "0000" draws no lines, "0001" the bottom edge, "1111" the
		// box, "111111" the box with both diagonals, "11110011" the box with a centre cross, and
		// "11111111" all eight.
		String[] presets={"0000","0001","1111","111111","11110011","11111111"};
		JToolBar toolBar=new JToolBar();
		toolBar.setRollover(true);
		toolBar.setFloatable(false);
		ActionListener presetListener=new ActionListener(){
			public void actionPerformed(ActionEvent evt)
			{
				// Each button's name holds its pattern, so one click loads it into the toggles and
				// confirms at once.
				applyPattern(((JButton)evt.getSource()).getName());
				confirmSelection();
			}
		};
		for(int i=0;i<presets.length;i++)
		{
			JButton button=new JButton(patternIcon(presets[i]));
			button.setName(presets[i]);
			button.addActionListener(presetListener);
			toolBar.add(button);
		}
		popup.add(toolBar,BorderLayout.NORTH);
		popup.add(bitBox,BorderLayout.CENTER);
		JButton okButton=new JButton("确定");
		okButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt)
			{
				confirmSelection();
			}
		});
		popup.add(okButton,BorderLayout.SOUTH);

		popup.setPopupSize(200,220);
	}

	public static Icon patternIcon(String pattern)
	{
		// Empty means the default box, the same value that getSelectedBits reduces to an empty
		// string.
		if(pattern.length()==0)
			pattern="1111";

		Rectangle2D.Double r2d=new Rectangle2D.Double(0,0,15,15);
		GeneralPath circle=new GeneralPath();
		// Each of the eight positions adds one stroke on the 15 by 15 square. Short patterns are
		// padded with '0', so bits not given draw nothing.
		String paddedPattern=TextUtils.padRight(pattern,8,"0");
		int pos=0;
		if(paddedPattern.charAt(pos++)=='1')
		{
			circle.moveTo(0,(float)r2d.getHeight());
			circle.lineTo(0,0);
		}
		if(paddedPattern.charAt(pos++)=='1')
		{
			circle.moveTo(0,0);
			circle.lineTo((float)r2d.getWidth(),0);
		}
		if(paddedPattern.charAt(pos++)=='1')
		{
			circle.moveTo((float)r2d.getWidth(),0);
			circle.lineTo((float)r2d.getWidth(),(float)r2d.getHeight());
		}
		if(paddedPattern.charAt(pos++)=='1')
		{
			circle.moveTo((float)r2d.getWidth(),(float)r2d.getHeight());
			circle.lineTo(0,(float)r2d.getHeight());
		}
		if(paddedPattern.charAt(pos++)=='1')
		{
			circle.moveTo(0,0);
			circle.lineTo((float)r2d.getWidth(),(float)r2d.getHeight());
		}
		if(paddedPattern.charAt(pos++)=='1')
		{
			circle.moveTo((float)r2d.getWidth(),0);
			circle.lineTo(0,(float)r2d.getHeight());
		}
		if(paddedPattern.charAt(pos++)=='1')
		{
			circle.moveTo(0,(float)r2d.getHeight()/2);
			circle.lineTo((float)r2d.getWidth(),(float)r2d.getHeight()/2);
		}
		if(paddedPattern.charAt(pos++)=='1')
		{
			circle.moveTo((float)r2d.getWidth()/2,0);
			circle.lineTo((float)r2d.getWidth()/2,(float)r2d.getHeight());
		}

		// Coordinates run from 0 to 15, so the edges land on the first and last pixels of the 16
		// by 16 image: white fill, black strokes.
		BufferedImage bufferedImage=new BufferedImage(16,16,BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d=(Graphics2D)bufferedImage.getGraphics();
		g2d.setColor(Color.WHITE);
		g2d.fillRect(0,0,16,16);
		g2d.setColor(Color.BLACK);
		g2d.draw(circle);
		return new ImageIcon(bufferedImage);
	}

	public static String getSelectedBits()
	{
		StringBuffer sb=new StringBuffer();
		for(int i=0;i<bitButtons.length;i++)
		{
			sb.append(bitButtons[i].isSelected()?"1":"0");
		}
		// The default box comes back empty so that it round-trips with the empty-pattern rule in
		// patternIcon and applyPattern.
		if(sb.toString().equals("11110000"))
			return "";
		else
			return sb.toString();
	}
	public static void showWithPattern(String pattern)
	{
		applyPattern(pattern);
		popup.setVisible(true);
	}
	private static void applyPattern(String pattern)
	{
		// Mirrors patternIcon: empty loads the box, and padding leaves unspecified bits off.
		if(pattern.length()==0)
			pattern="1111";
		String paddedPattern= TextUtils.padRight(pattern,8,"0");
		for(int i=0;i<bitButtons.length;i++)
		{
			bitButtons[i].setSelected(paddedPattern.charAt(i)=='1');
		}
	}
	protected static void confirmSelection()
	{
		// Passes a null event, which the listener installed in handleButton does not read.
		resultListener.actionPerformed(null);
		popup.setVisible(false);
	}
}
