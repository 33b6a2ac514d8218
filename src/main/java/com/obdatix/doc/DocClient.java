/*
 * Builds the main explorer panel: a split pane with a server tree, a node toolbar and a user bar
 * on the left, and the selected node's component on the right. Tree selection and expansion
 * events, and the node actions shown here, go through getSelectedNode, and updateRightPanel swaps
 * the right side. The connect button toggles login and logout on the one shared connection; on
 * connect a listener copies that connection and its base URL into DocLoader's static fields, which
 * selectValue later uses. createFrame wraps an instance in a frame whose close goes to quit, and
 * quit exits the process only in standalone mode.
 */
package com.obdatix.doc;

import com.hg.doc.explorer.DocTransferHandler;
import com.hg.doc.explorer.DocTree;
import com.hg.doc.explorer.DocTreeNode;
import com.hg.doc.explorer.EditPopupMenu;
import com.hg.doc.explorer.FileBrowser;
import com.hg.doc.ui.LoginDialog;
import com.hg.doc.ui.ServerTreeDialog;
import com.hg.doc.ui.UserInfoDialog;
import com.hg.swing.ErrorDialog;
import com.hg.swing.MessageDialogs;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.hg.swing.ToolAction;
import com.talvezo.util.HgException;
import com.talvezo.util.ResourceExtractor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

public class DocClient extends JComponent {
	public JToolBar toolBar;
	public JMenuBar menuBar;
	public JPanel rightPanel;

	private JSplitPane splitPane;

	/**
	 * Actions looked up by key when the menus, the toolbar and the F5 shortcut are built, so each
	 * key must be stored before it is read.
	 */
	private HashMap actions = new HashMap();
	public DocTree tree;

	/**
	 * Set by createFrame after construction; decides whether quit exits the JVM or only hides this
	 * component.
	 */
	public boolean standalone = false;

	/**
	 * Holds the designer returned by the Tools menu action; each launch replaces it.
	 */
	public DocEditor designer;

	/**
	 * One connection shared by the login dialog, the user info dialog and the server chooser; its
	 * login state decides the connect button's icon and tooltip.
	 */
	public XDocClient connection;

	private LoginDialog loginDialog;
	private AbstractButton connectButton;

	private JLabel userLabel;
	private JButton userButton;
	/**
	 * Map fetched from the server on connect; its name entry feeds the user label, and the edit
	 * dialog starts from it.
	 */
	private Map userInfo;

	// Clears and restores the selection so the selection listeners fire again.
	public void reselectCurrent() {
		TreePath tp = tree.getSelectionPath();
		tree.clearSelection();
		tree.setSelectionPath(tp);
	}

	/**
	 * With no selection this falls back to the root's first child, so callers get a node; a root
	 * with no children makes getChildAt throw.
	 */
	public DocTreeNode getSelectedNode() {
		DocTreeNode node;

		if (tree.getSelectionPath() != null) {
			node = (DocTreeNode) tree.getSelectionPath().getLastPathComponent();
		} else {
			node = (DocTreeNode) ((DefaultMutableTreeNode) tree.getModel().getRoot())
					.getChildAt(0);
		}

		return node;
	}

	/**
	 * Empty for the root, which is how the delete and rename actions tell it apart.
	 */
	public String getSelectedName() {
		FileBrowser server = (FileBrowser) getSelectedNode().getUserObject();
		return server.path;
	}

	/**
	 * Refetches the selected node's children, keeps the first row expanded, repaints the tree and
	 * rebuilds the right panel; if loading fails the error is shown and the later steps are
	 * skipped.
	 */
	public void reloadSelected() {
		try {
			getSelectedNode().reloadChildren();
			tree.expandRow(0);
			tree.updateUI();
			updateRightPanel();
		} catch (HgException e) {
			ErrorDialog.show(e);
		}
	}

	/**
	 * Used after changing the selected node itself, such as its shared flag, so its entry in the
	 * parent's listing is refreshed; a node with no parent does nothing. Unlike reloadSelected
	 * this leaves the right panel alone.
	 */
	public void reloadParent() {
		try {
			DocTreeNode parentNode = (DocTreeNode) getSelectedNode().getParent();
			if (parentNode != null) {
				parentNode.reloadChildren();
				tree.updateUI();
			}
		} catch (Exception ex) {
			ErrorDialog.show(ex);
		}
	}

	public void quit() {
		// Settings are saved on every path, even when the user then declines to quit.
		AppSettings.save();
		if (standalone) {
			int option = JOptionPane.showConfirmDialog(null, "确实要退出吗?", "退出",
					JOptionPane.YES_NO_OPTION);

			if (option == JOptionPane.YES_OPTION) {
				// A failing logout is swallowed so it cannot block the exit.
				try {
					if (connection.isConnected()) {
						connection.logout();
					}
				} catch (Exception ex) {
				}

				System.exit(0);
			}
		} else {
			// Embedded mode only hides this component; the frame itself stays open.
			setVisible(false);
		}
	}

	public DocClient() {
		// Builds the UI in order: connection and login dialog, actions and menus, the tree and its
		// listeners, the left panel with its toolbar and user bar, the right panel, then the F5
		// key.
		this.setLayout(new BorderLayout());

		connection = new XDocClient();
		// Once logged in, the designer reaches this server: server paths carry its address.
		connection.listener = new XDocClientListener() {
			public void clientConnected(XDocClient client) {
				DocLoader.connector = client;
				DocLoader.pathPrefix = client.getBaseUrl() + "/";
			}

			public void clientDisconnected(XDocClient client) {
				// connector now answers isConnected() false; its users check that.
			}
		};
		// Created once and shown again on every connect by toggleConnection.
		loginDialog = new LoginDialog(this);

		actions.put("xdoc", new OpenDesignerAction(this, "XDOC设计器", Resource
				.getIcon("xdoc"), this));
		actions.put("quit", new QuitAction(this, "退出", Resource.getIcon("quit"), this));
		actions.put("about", new AboutAction(this, "关于", Resource.getIcon("about"), this));

		menuBar = new JMenuBar();
		JMenu menu = new JMenu("文件(F)");
		menu.setMnemonic('F');
		menu.add((ToolAction) actions.get("quit"));
		menuBar.add(menu);

		menu = new JMenu("工具(T)");
		menu.setMnemonic('T');
		menu.add((ToolAction) actions.get("xdoc"));
		menuBar.add(menu);

		menu = new JMenu("帮助(H)");
		menu.setMnemonic('H');
		menu.add((ToolAction) actions.get("about"));
		menuBar.add(menu);

		connectButton = new JButton(Resource.getIcon("connection"));
		connectButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				toggleConnection();
			}
		});

		splitPane = new JSplitPane();
		splitPane.setOneTouchExpandable(true);
		// Gives the tree pane an initial width of 240 pixels; updateRightPanel keeps whatever
		// width the user later drags it to.
		splitPane.setDividerLocation(240);

		tree = new DocTree(this);
		tree.setTransferHandler(new DocTransferHandler(this));
		EditPopupMenu.install(tree);
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent event) {
				updateRightPanel();
			}
		});

		// Children are loaded lazily just before a node expands; a load error is reported but does
		// not veto the expansion.
		tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
				DocTreeNode node = (DocTreeNode) event.getPath().getLastPathComponent();

				try {
					node.ensureChildrenLoaded();
				} catch (Exception ex) {
					ErrorDialog.show(ex);
				}
				// Loading built the node a new file list; show it if the node is the selected one.
				updateRightPanel();
			}

			public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
			}
		});

		// Left panel: node toolbar at the top, scrollable tree in the middle, user bar at the
		// bottom.
		JPanel panel = new JPanel();

		OverflowToolBar bar2 = new OverflowToolBar();
		bar2.add(connectButton);
		bar2.setRollover(true);
		bar2.add(new AddNodeAction(this, "添加", Resource.getIcon("add")));

		DeleteNodeAction deleteAction = new DeleteNodeAction(this, "删除", Resource.getIcon("delete"));
		bar2.add(deleteAction);

		RenameNodeAction renameAction = new RenameNodeAction(this, "重命名", Resource
				.getIcon("edit"));
		bar2.add(renameAction);
		// The two share actions use the same icon and differ only in the flag they are built with,
		// true here and false next.
		bar2.add(new ShareNodeAction(this, "共享", Resource.getIcon("share"), true));
		bar2.add(new ShareNodeAction(this, "取消共享", Resource.getIcon("share"), false));
		RefreshAction refreshAction = new RefreshAction(this, "刷新", Resource.getIcon("refresh"));
		// Stored under refresh so the F5 binding at the end of the constructor can find it.
		actions.put("refresh", refreshAction);
		bar2.add(refreshAction);
		bar2.add((ToolAction) actions.get("about"));

		// Delete and F2 run the same action objects as the toolbar buttons, but only while the
		// tree has focus, since the default input map is the focused one.
		tree.getActionMap().put("delete", deleteAction);
		tree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");

		tree.getActionMap().put("rename", renameAction);
		tree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "rename");

		panel.setLayout(new BorderLayout());
		panel.add(bar2, BorderLayout.NORTH);
		panel.add(new JScrollPane(tree), BorderLayout.CENTER);

		JToolBar infoBar = new JToolBar();
		infoBar.setLayout(new BorderLayout());
		infoBar.setRollover(true);
		infoBar.setFloatable(false);

		userButton = new JButton(Resource.getIcon("user"));
		userButton.setToolTipText("修改用户信息");
		userButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				editUserInfo();
			}
		});

		userLabel = new JLabel();
		userLabel.setBorder(BorderFactory.createEtchedBorder());
		// Stays disabled until a login succeeds and toggleConnection enables it.
		userButton.setEnabled(false);

		infoBar.add(userButton, BorderLayout.WEST);
		infoBar.add(userLabel, BorderLayout.CENTER);
		panel.add(infoBar, BorderLayout.SOUTH);
		// Zero minimum sizes let the one-touch divider collapse either side fully.
		panel.setMinimumSize(new Dimension(0, 0));

		splitPane.add(panel, JSplitPane.LEFT);

		rightPanel = new JPanel();
		rightPanel.setBorder(BorderFactory.createEmptyBorder());
		splitPane.add(rightPanel, JSplitPane.RIGHT);
		rightPanel.setMinimumSize(new Dimension(0, 0));

		this.add(splitPane, BorderLayout.CENTER);

		// WHEN_IN_FOCUSED_WINDOW makes F5 refresh from anywhere in the window, not just the tree.
		KeyStroke f5key = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);
		splitPane.registerKeyboardAction((ToolAction) actions.get("refresh"), f5key,
				JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * Only an accepted dialog replaces the cached userInfo, and accepted is read right after
	 * loadUser returns; nothing is sent to the server in this method.
	 */
	protected void editUserInfo() {
		UserInfoDialog d = new UserInfoDialog(connection, "");
		d.loadUser(userInfo);
		if (d.accepted) {
			userInfo = d.getValues();
		}
	}

	/**
	 * Logs out when connected; otherwise shows the login dialog and reads the connection state
	 * again afterwards to see whether it logged in. In both cases it then selects row 0 and
	 * reloads it so the tree matches the new session.
	 */
	protected void toggleConnection() {
		if (connection.isConnected()) {
			try {
				connection.logout();
			} catch (Exception ex) {
				ErrorDialog.show(ex);
			}
			// The UI goes back to its logged-out state even if logout threw.
			userLabel.setText("");
			userButton.setEnabled(false);

			connectButton.setIcon(Resource.getIcon("connection"));
			connectButton.setToolTipText("连接");
		} else {
			loginDialog.setVisible(true);

			if (connection.isConnected()) {
				try {
					// If fetching the user info fails, the button still switches to disconnect,
					// because the connection reports itself open.
					userInfo = connection.getUserInfo();
					userLabel.setText(new StringBuffer("当前用户：").append(
							(String) userInfo.get("name")).toString());
					userButton.setEnabled(true);
				} catch (Exception ex) {
					ErrorDialog.show(ex);
				}
				connectButton.setIcon(Resource.getIcon("disconn"));
				connectButton.setToolTipText("断开连接");
			}
		}

		// Row 0 is selected so that reloadSelected reloads the top node rather than whatever was
		// selected before the session changed.
		tree.setSelectionRow(0);
		reloadSelected();
		updateRightPanel();
	}

	/**
	 * Sets the shared flag on the selected folder, then reloads its parent so that folder's entry
	 * is refreshed.
	 */
	protected void setNodeFlag(boolean value) {
		FileBrowser node = (FileBrowser) getSelectedNode().getUserObject();
		node.setShared(value);
		reloadParent();
	}

	/**
	 * Shows version text in an HTML pane whose activated links open through
	 * ResourceExtractor.browse, with three buttons: index 0 shows server info, index 1 lists the
	 * JVM system properties, and the last button or closing the dialog (-1) does nothing more.
	 */
	public void showAbout() {
		// Build a HTML string to display links
		StringBuffer s = new StringBuffer();

		s.append("<html><b>XDOC客户端 8.3.5</b><br>");
		s.append("网址：<a href=\"http://www.docsite.example\">http://www.docsite.example</a><br>");
		s.append("邮箱：<a href=\"mailto:support@docsite.example\">support@docsite.example</a><br>");
		s.append("Example 版权所有（2005~2012）</html>");

		// Create and display the dialog.
		JEditorPane p = new JEditorPane();
		p.setContentType("text/html");
		p.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent evt) {
				if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					ResourceExtractor.browse(evt.getURL().toString());
				}
			}
		});
		p.setEditable(false);
		p.setText(s.toString());

		String[] selectionValues = { "服务器", "JDK环境", "确定" };
		int ret = JOptionPane.showOptionDialog(this, p, "关于", JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.INFORMATION_MESSAGE, null, selectionValues, null);
		if (ret == 0) {
			// ensureConnected may open the login dialog; a null result means no login happened, so
			// nothing is shown.
			if (ensureConnected() != null) {
				try {
					ErrorDialog.showMessage(this, connection.getAbout());
				} catch (Exception ex) {
					ErrorDialog.show(this, ex);
				}
			}
		} else if (ret == 1) {
			Properties prop = System.getProperties();
			StringBuffer sb = new StringBuffer();
			// Builds one key=value line per system property, in the order the table enumerates
			// them.
			for (Enumeration e = prop.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				String value = (String) prop.get(key);
				sb.append(key).append("=").append(value).append("\n");
			}
			MessageDialogs.showText("JDK环境", sb.toString());
		}
	}

	// Opens the client in a frame that is only hidden on quit.
	public static void openEmbedded() {
		createFrame(false);
	}

	/**
	 * Creates the frame and the client, sends window closing to quit, shows the frame maximized
	 * and only then sets standalone; a standalone frame is also registered as SwingUtil.mainFrame.
	 */
	public static void createFrame(boolean standalone) {
		JFrame frame = new JFrame();
		if (standalone) {
			SwingUtil.mainFrame = frame;
		}
		frame.setIconImage(Resource.getIcon("xdoc").getImage());
		frame.setTitle("XDOC客户端8.3.5");
		// Leaves closing entirely to quit, which may exit or only hide the client.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		final DocClient client = new DocClient();
		frame.addWindowListener(new WindowListener() {
			public void windowOpened(WindowEvent e) {
			}

			public void windowClosing(WindowEvent e) {
				client.quit();
			}

			public void windowClosed(WindowEvent e) {
			}

			public void windowIconified(WindowEvent e) {
			}

			public void windowDeiconified(WindowEvent e) {
			}

			public void windowActivated(WindowEvent e) {
			}

			public void windowDeactivated(WindowEvent e) {
			}
		});
		frame.getContentPane().add(client);
		frame.setJMenuBar(client.menuBar);
		// These 800 by 600 bounds become the restored size once the user leaves the maximized
		// state set below.
		frame.setBounds(0, 0, 800, 600);
		frame.setVisible(true);
		frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
		// Set only after the frame is shown, so a close handled before this line takes the
		// embedded path.
		client.standalone = standalone;
	}

	public static void main(String[] args) throws Exception {
		createFrame(true);
	}

	/**
	 * Swaps in the selected node's component, or an empty panel if it cannot be built; adding at
	 * RIGHT replaces the old right component, and restoring the saved divider location keeps the
	 * left pane's width.
	 */
	private void updateRightPanel() {
		int loc = splitPane.getDividerLocation();

		Component c;
		try {
			c = getSelectedNode().getComponent();
		} catch (HgException ex) {
			c = new JPanel();
		}

		splitPane.add(c, JSplitPane.RIGHT);
		splitPane.setDividerLocation(loc);
	}

	/**
	 * Replaces any earlier toolbar on the west side with this one, forced vertical; hiding and
	 * showing it again makes Swing lay out and repaint the new bar.
	 */
	public void setToolBar(JToolBar bar) {
		bar.setOrientation(JToolBar.VERTICAL);
		if (toolBar != null) {
			remove(toolBar);
		}
		toolBar = bar;
		add(toolBar, BorderLayout.WEST);
		toolBar.setVisible(false);
		toolBar.setVisible(true);
	}

	/**
	 * Uploads the stream to the given server path on the current connection; nothing here checks
	 * the login state, and errors go to the caller.
	 */
	public void loadStream(InputStream stream, String path) throws Exception {
		connection.upload(stream, path);
	}

	/**
	 * Clicking the connect button runs toggleConnection and its login dialog, which also resets
	 * the tree selection to row 0; the connection is returned only if that left it connected,
	 * otherwise null.
	 */
	public XDocClient ensureConnected() {
		if (!connection.isConnected()) {
			connectButton.doClick();
		}
		if (connection.isConnected()) {
			return connection;
		}
		return null;
	}

	/**
	 * Returns null when no login happens or the dialog is not accepted; otherwise the chosen path
	 * with DocLoader.pathPrefix in front, so a base URL B and a selected path a/b.png give
	 * B/a/b.png. If pathPrefix was never set, String.valueOf turns it into the text null.
	 */
	public String selectValue(String[] filters) {
		String value = null;
		if (ensureConnected() != null) {
			// "$img" stands for the image types that the image chooser takes.
			ServerTreeDialog dialog = new ServerTreeDialog(this, Arrays.asList(filters).contains("$img")
					? new String[] { "jpg", "png", "gif" } : filters);
			dialog.setVisible(true);
			if (dialog.accepted) {
				value = new StringBuffer(String.valueOf(DocLoader.pathPrefix)).append(dialog.selectedPath).toString();
			}
		}
		return value;
	}

	/**
	 * Same as ensureConnected for callers that do not need the connection back.
	 */
	public void connectIfNeeded() {
		if (!connection.isConnected()) {
			connectButton.doClick();
		}
	}
}
