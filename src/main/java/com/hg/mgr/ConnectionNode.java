/*
 * Represents one saved connection in the manager tree and holds its JDBC session. connect picks a
 * driver and URL from the record's TYPE, marks the node connected and probes the user dictionary;
 * a failed probe sets testFailed, which cuts the child list down and hides the transaction
 * actions. disconnect closes the session and clears both flags, and the action classes drive these
 * methods and read connection2.
 */
package com.hg.mgr;

import com.hg.data.Row;
import com.hg.swing.DbConnection;
import com.hg.swing.Resource;
import com.talvezo.util.HgException;

import java.awt.BorderLayout;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * 表示一个数据库连接的节点，包括数据库对象、连接等几个节点。
 * <p>该节点可以响应“连接”、“断开”事件，以进行连接操作。
 * 如果该节点处于断开状态，表示没有进行连接。
 */
public class ConnectionNode extends ObjectNode{
	/**
	 * Record whose NAME, TYPE, INST, HOST, PORT, CERT, USER and PASSWORD columns are read here.
	 */
	private Row connectionInfo;
	/**
	 * Null while disconnected; getMenuActions tests this field, not connected, to choose between
	 * Connect and Disconnect.
	 */
	public DbConnection connection2;
	private boolean connected = false;
	//如果连接成功，但查询用户字典失败，该值设为true
	private boolean testFailed = false;
	/**
	 * 构造器
	 * @param manager 数据库管理器
	 * @param row 包含连接信息的记录
	 * @throws HgException
	 */
	public ConnectionNode(VDBMgr manager, Row row) throws HgException{
		super(manager, null, row.getString("NAME"), true);
		connectionInfo = row;
		addEnabled = false;
		// With useToolBar, getComponent calls createPanel on each request, so the toolbar built
		// from getMenuActions matches the current connection and transaction state.
		useToolBar = true;
	}
	public JComponent createPanel() throws HgException{
		JPanel p = new JPanel(new BorderLayout());
		p.add(createToolBar(), BorderLayout.NORTH);
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createEtchedBorder());
		p.add(panel, BorderLayout.CENTER);
		return p;
	}
	/**
	 * 返回该数据库管理器的连接状态
	 * @return boolean
	 */
	public boolean isConnected(){
		return connected;
	}
	/**
	 * 启动与数据库服务器的连接
	 * @throws HgException
	 */
	final void connect() throws HgException{
		// Every branch loads a driver class before calling DriverManager; a TYPE other than LOC,
		// NET or HTTP takes the SSL branch.
		if (connectionInfo.getString("TYPE").equals("LOC")){
			try {
				Class.forName("com.hg.jdbc.HgLocDriver");
            } catch (java.lang.ClassNotFoundException cnfe) {
                throw new HgException("驱动程序未找到");
            }
			try{
				// E.g. INST demo gives jdbc:hg:loc:demo.
				connection2 = new DbConnection(DriverManager.getConnection("jdbc:hg:loc:" + connectionInfo.getString("INST"),
											 connectionInfo.getString("USER"),
											 connectionInfo.getString("PASSWORD")));
			} catch (SQLException e){
				throw new HgException(e);
			}
		}else if (connectionInfo.getString("TYPE").equals("NET")){
			try {
				Class.forName("com.hg.jdbc.HgDriver");
            } catch (java.lang.ClassNotFoundException cnfe) {
                throw new HgException("驱动程序未找到");
            }
			try{
				// E.g. HOST db1, PORT 1234, INST demo gives jdbc:hg:net:@db1:1234:demo; the HTTP
				// branch differs only in its http scheme.
				connection2 = new DbConnection(DriverManager.getConnection("jdbc:hg:net:@" +
															connectionInfo.getString("HOST") + ":" +
							 								connectionInfo.getString("PORT") + ":" +
							 								connectionInfo.getString("INST"),
											 connectionInfo.getString("USER"),
											 connectionInfo.getString("PASSWORD")));
			} catch (SQLException e){
				throw new HgException(e);
			}
		}else if (connectionInfo.getString("TYPE").equals("HTTP")){
			try {
				Class.forName("com.hg.jdbc.HgDriver");
            } catch (java.lang.ClassNotFoundException cnfe) {
				throw new HgException("驱动程序未找到");
            }
			try{
				connection2 = new DbConnection(DriverManager.getConnection("jdbc:hg:http:@" +
															connectionInfo.getString("HOST") + ":" +
							 								connectionInfo.getString("PORT") + ":" +
							 								connectionInfo.getString("INST"),
											 connectionInfo.getString("USER"),
											 connectionInfo.getString("PASSWORD")));
			} catch (SQLException e){
				throw new HgException(e);
			}
		} else{//SSL
			try {
				Class.forName("com.hg.jdbc.HgDriver");
            } catch (java.lang.ClassNotFoundException cnfe) {
				throw new HgException("驱动程序未找到");
            }
			try{
				// Same as NET with a nets scheme and CERT appended, e.g.
				// jdbc:hg:nets:@db1:1234:demo:c.pem.
				connection2 = new DbConnection(DriverManager.getConnection("jdbc:hg:nets:@" +
															connectionInfo.getString("HOST") + ":" +
							 								connectionInfo.getString("PORT") + ":" +
							 								connectionInfo.getString("INST") + ":" +
															connectionInfo.getString("CERT"),
       								 connectionInfo.getString("USER"),
       								 connectionInfo.getString("PASSWORD")));
			} catch (SQLException e){
				throw new HgException(e);
			}
		}
		// Reached only after a connection was obtained; driver or SQL failures above throw first
		// and leave connected false.
		connected = true;
		//登录后测试能否查询用户字典
		try{
			// The condition 1=2 matches no rows, so this only checks that sys.user can be queried;
			// a failure is swallowed into testFailed and connect still succeeds.
			connection2.execute("select * from sys.user where 1=2");
		} catch (Exception e){
			testFailed = true;
		}
	}
	/**
	 * 断开与数据库服务器的连接
	 */
	public void disconnect(){
		// Close runs only when a session exists; while disconnected this call just resets the
		// fields.
		if (connection2 != null){
			connection2.close();
		}
		connection2 = null;
		connected = false;
		testFailed = false;
	}
	public ArrayList getChildNodes() throws HgException{
		ArrayList nodes = new ArrayList();
		// Disconnected gives an empty list. With testFailed the list holds a DatabaseMgr node and
		// the SQL panel; otherwise fifteen nodes, namely eight schema panels, the root directory,
		// users, roles, SYS, PUBLIC, sessions and tasks, then the SQL panel, which is last in both
		// cases.
		if(connected){
			if (testFailed){
				nodes.add(new ExplorerNode(new DatabaseMgr(manager, connection2)));
			}else{
				nodes.add(new ExplorerNode(new SchemaPanel(manager, "BIN", connection2)));
				nodes.add(new ExplorerNode(new SchemaPanel(manager, "EXCEL", connection2)));
				nodes.add(new ExplorerNode(new SchemaPanel(manager, "HTML", connection2)));
				nodes.add(new ExplorerNode(new SchemaPanel(manager, "JAVA", connection2)));
				nodes.add(new ExplorerNode(new SchemaPanel(manager, "JDBC", connection2)));
				nodes.add(new ExplorerNode(new SchemaPanel(manager, "RAM", connection2)));
				nodes.add(new ExplorerNode(new SchemaPanel(manager, "TXT", connection2)));
				nodes.add(new ExplorerNode(new SchemaPanel(manager, "XML", connection2)));
				nodes.add(new ExplorerNode(new DirectoryNode(manager, connection2, "", "")));
				nodes.add(new ExplorerNode(new UserMgr(manager, connection2)));
				nodes.add(new ExplorerNode(new RoleListPanel(manager, connection2)));
				nodes.add(new ExplorerNode(new SchemaItem(manager, "SYS", "SYS", connection2)));
				// PUBLIC gets XML as its second argument and a description under ${DBHOME}.
				SchemaItem publicSchema = new SchemaItem(manager, "PUBLIC", "XML", connection2);
				publicSchema.description = "${DBHOME}PUBLIC";
				nodes.add(new ExplorerNode(publicSchema));
				nodes.add(new ExplorerNode(new SessionMgr(manager, connection2)));
				nodes.add(new ExplorerNode(new TaskPanel(manager, connection2)));
			}
			nodes.add(new ExplorerNode(new SqlCommandPanel(manager, connection2)));
		}
		return nodes;
	}
	public ArrayList getMenuActions(){
		ArrayList actions = super.getMenuActions();
		if (connection2 == null){
			actions.add(new ConnectAction(this, "连接", Resource.getIcon("connection"), this));
		}else{
			actions.add(new DisconnectAction(this, "断开", Resource.getIcon("disconn"), this));
			// Transaction actions appear only when the probe passed; isAutoCommit is read on each
			// call to pick Start or the Stop, Commit and Rollback trio.
			if (! testFailed){
				if(connection2.isAutoCommit()){
					actions.add(new StartTransactionAction(this, "启用事务", Resource.getIcon("start"), this));
				}else{
					actions.add(new StopTransactionAction(this, "停止事务", Resource.getIcon("stop"), this));
					actions.add(new CommitAction(this, "提交事务", Resource.getIcon("commit"), this));
					actions.add(new RollbackAction(this, "回滚事务", Resource.getIcon("rollback"), this));
				}
			}
		}
		return actions;
	}
}
