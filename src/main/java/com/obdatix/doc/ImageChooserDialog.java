/*
 * Modal image picker that returns the chosen image reference as a string. Its tabs are, in order,
 * a file chooser, three tabs of ImageUtil.listNames entries filtered by name prefix, one tab per
 * image library, and a free-text XDOC tab. confirm maps the selected tab index to one of these
 * sources and fills result, while the clear and server buttons set result and cancel instead.
 * showDialog blocks on the modal window and then turns a server request into a DocClient lookup.
 * Tab creation order must stay aligned with the lists entries, because confirm indexes lists by
 * tab position.
 */
package com.obdatix.doc;

import com.hg.swing.BaseDialog;
import com.hg.swing.AddressTextArea;
import com.hg.swing.ErrorDialog;
import com.hg.swing.ExtensionFilter;
import com.hg.swing.ImagePreview;
import com.hg.swing.Resource;
import com.hg.xdoc.XImgLib;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ImageChooserDialog extends BaseDialog implements IconProvider {
	private String lastValue="";
	/**
	 * null means the dialog closed without a choice; ClearAction sets "" and ServerAction sets
	 * "?", which showDialog replaces with a server lookup.
	 */
	public String result=null;

	private JCheckBox patternCheckBox;
	private JTabbedPane tabbedPane;
	private DocEditor designer;//设计器窗口
	/**
	 * Holds one ImageList per list tab, in tab order; entry k belongs to tab k+1, since tab 0 is
	 * the file chooser.
	 */
	private ArrayList lists=new ArrayList();
	protected AddressTextArea xdocTextArea=new AddressTextArea();
	public JButton serverButton;
	private FileChooserDialog fileChooser;
	
	/**
	 * 选中指定标签页并显示对话框，返回选择的结果
	 */
	public String selectTab(int index) {
		tabbedPane.setSelectedIndex(index);
		return showDialog();
	}
	
	public String showDialog() {
		// Reset so that a value from an earlier showing is not returned if the window is closed
		// without any action.
		result=null;
		this.setVisible(true);//模态对话框，阻塞直到关闭
		// ServerAction sets "?" and cancels, so the dialog is not accepted; only that case
		// triggers the server selection, whose result is normalized before being returned.
		if(!accepted && result!=null && result.equals("?")) {
			result=new DocClient().selectValue(new String[]{"$img"});
			result=ImageUtil.normalizePath(result);
			lastValue=result;
		}
		return result;
	}
	
	public ImageChooserDialog(DocEditor designer) {
		this.designer=designer;
		checkInput();
		setModal(true);
	}
	
	/**
	 * Builds every component; it reads designer for the start directory and, through
	 * createButtonPanel, for server availability, so designer must be assigned before this runs,
	 * as the constructor does.
	 */
	public void checkInput() {
		setTitle("\u56fe\u7247\u9009\u62e9");
		tabbedPane=new JTabbedPane();
		tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

		//文件选择标签页
		fileChooser= new FileChooserDialog();
		fileChooser.setCurrentDirectory(new File(designer.getDirectory()));
	  fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	  
		//增加图片预览
		ImagePreview imagePreview=new ImagePreview(fileChooser);
		fileChooser.addPropertyChangeListener(imagePreview);
		fileChooser.setAccessory(imagePreview);

		//加入过滤规则
    fileChooser.setFileFilter(new ExtensionFilter(new String[]{"jpg","png","gif"}));
    // The chooser's own buttons are hidden; its action events go through confirm, the same path as
    // the OK button.
    fileChooser.setControlButtonsAreShown(false);
    fileChooser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				confirm();
			}
    });
		JPanel panel=new JPanel(new BorderLayout());
		JPanel northPanel=new JPanel(new BorderLayout());
		northPanel.add(new JLabel(" URL:"),BorderLayout.WEST);
		northPanel.add(fileChooser.getTextField(),BorderLayout.CENTER);
		panel.add(northPanel,BorderLayout.NORTH);
		panel.add(fileChooser,BorderLayout.CENTER);
		tabbedPane.add("\u6587\u4ef6",panel);

		// These three calls create tabs 1 to 3, matching lists entries 0 to 2; only the tab with
		// prefix "l" is built with single selection.
		addTypeTab(tabbedPane,"\u7eb9\u7406","t");
		addTypeTab(tabbedPane,"\u56fe\u6848","p");
		addTypeTab(tabbedPane,"\u5217\u8868","l");
		List list=ImageUtil.getLibraries();
		for(int i=0;i<list.size();i++) {
			XImgLib lib=(XImgLib)list.get(i);
			String[] imgs=lib.getImgs();
			ArrayList names=new ArrayList();
			for(int j=0;j<imgs.length;j++) {
				// Entry names take the form x, library, underscore, image; for example, library a
				// with image b.png gives xa_b.png.
				names.add(new StringBuffer("x").append(lib.getName()).append("_").append(imgs[j]).toString());
			}
			addListTab(tabbedPane,lib.getName(),names,true);
		}

		xdocTextArea.setLineWrap(true);
		tabbedPane.addTab("XDOC\u6587\u672c", new JScrollPane(xdocTextArea));
		// Selecting tab 2, the prefix "p" tab, ticks the pattern box, and any other tab clears it.
		// patternCheckBox is only created later in createButtonPanel, and this listener is
		// registered after all tabs are added, so adding tabs does not fire it while the box is
		// still null.
		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent ce) {
				patternCheckBox.setSelected(tabbedPane.getSelectedIndex()==2);
			}
		});

		getContentPane().add(tabbedPane, BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		setSize(580,400);
		centerOnScreen();
	}

	/**
	 * Keeps names that start with type; for example, "t" keeps "tabc" but not "pabc". With no
	 * match, the tab and its lists entry are still created, which keeps indices aligned.
	 */
	private void addTypeTab(JTabbedPane tabbedPane,String tabName,String type) {
		String[] resources=ImageUtil.listNames();
		ArrayList list=new ArrayList();
		for(int i=0;i<resources.length;i++) {
			if(resources[i].startsWith(type)) {
				list.add(resources[i]);
			}
		}
		addListTab(tabbedPane,tabName,list,type.equals("l"));
	}

	/**
	 * Double-clicking an entry confirms, like OK. The list is appended to lists in the same order
	 * that its tab is added.
	 */
	private void addListTab(JTabbedPane tabbedPane,String tabName,List resources,boolean isOneSelect) {
		ImageList listInLibrary=new ImageList(isOneSelect,this);
		listInLibrary.setListData(resources.toArray());
		listInLibrary.addMouseListener(new java.awt.event.MouseListener() {
			public void mouseClicked(MouseEvent e) {
				if(e.getClickCount()==2) {
					confirm();
				}
			}
			public void mousePressed(MouseEvent e) {}
			public void mouseReleased(MouseEvent e) {}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
		});
		lists.add(listInLibrary);
		tabbedPane.addTab(tabName, new JScrollPane(listInLibrary));
	}

	public void confirm() {
		// Text typed in the URL field takes priority over the highlighted file; with neither, an
		// error is shown and the dialog stays open.
		if(tabbedPane.getSelectedIndex()==0) {//文件
			if(fileChooser.getTextField().getText().length()>0) {
				result=fileChooser.getTextField().getText();
			} else {
				File file=fileChooser.getSelectedFile();
				if(file==null) {
					ErrorDialog.showMessage(this,"\u8bf7\u9009\u62e9\u6587\u4ef6");
					return;
				} else {
					result=file.getPath();
				}
			}
		} else if(tabbedPane.getSelectedIndex()==tabbedPane.getTabCount()-1) {
			Object o=DocLoader.parse(new XDoc(),xdocTextArea.getText());
			if(o==null) {
				ErrorDialog.showMessage(this,"\u8bf7\u8f93\u5165\u6b63\u786e\u7684XDOC\u6587\u672c");
				return;
			} else {
				result=xdocTextArea.getText();
			}
		} else {
			// Tab i uses lists entry i-1; the value gets a "?" prefix, so tabc becomes ?tabc.
			Object value=((ImageList)lists.get(tabbedPane.getSelectedIndex()-1)).getSelectedValue();
			if(value==null) {
				ErrorDialog.showMessage(this,"\u8bf7\u9009\u62e9\u56fe\u7247");
				return;
			}
			result=new StringBuffer("?").append(value).toString();
		}
		
		// The pattern flag prefixes "$" to any choice, e.g. ?pabc becomes $?pabc, including file
		// paths and XDOC text.
		if(patternCheckBox.isSelected()) {
			result=new StringBuffer("$").append(result).toString();
		}
		// Reached only with a non-null result, since every failing branch above returns before
		// closing.
		super.confirm();
	}
	
	/**
	 * 创建按钮面板，包括图案复选框以及清除、服务器、确定和取消按钮。
	 * @return 按钮面板
	 */
	protected JPanel createButtonPanel() {
		JPanel panel=new JPanel();

		patternCheckBox=new JCheckBox("\u56fe\u6848",false);
		panel.add(patternCheckBox);

		JButton clearButton=new JButton("\u6e05\u9664",Resource.getIcon("clear"));
		clearButton.addActionListener(new ClearAction(this,this));
		panel.add(clearButton);
		
		serverButton=new JButton(Resource.getIcon("server"));
		serverButton.setToolTipText("\u4ece\u670d\u52a1\u5668\u4e2d\u9009\u62e9...");
		serverButton.addActionListener(new ServerAction(this,this));
		panel.add(serverButton);
		// The server button is always created but shown only when the designer reports a server.
		serverButton.setVisible(designer.isServerAvailable());
		
		JButton okButton=new JButton("\u786e\u5b9a");
		okButton.addActionListener(new OkAction(this,this));
		panel.add(okButton);

		panel.add(createCancelButton());
		
		return panel;
	}
	
	/**
	 * Implements IconProvider by reading the image named by the entry's string form.
	 */
	public BufferedImage getImage(Object object) {
		return ImageUtil.readImage(object.toString());
	}
}
