/*
 * Base for modal dialogs that gather form values and run one SQL statement on a DbConnection.
 * buildLayout calls initFields, places the fields panel and the button panel, then calls
 * setDialogSize. Subclasses fill these steps by overriding initFields, setDialogSize, buildSql and
 * getObjectName. The OK button runs executeCreate, which executes buildSql's text, and the SQL
 * button shows that same text. The open methods set mode, title and currentRow before showing the
 * dialog.
 */
package com.hg.mgr;

import com.hg.data.Row;
import com.hg.swing.ActionBase;
import com.hg.swing.DbConnection;
import com.hg.swing.MessageDialogs;
import com.hg.swing.Resource;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 基本编辑对话框
 */
public class BaseEditDialog extends SqlStringFormatter {
	public String objectLabel = "对象";
	public String currentName;
	protected DbConnection connection;
	
	public Row currentRow;
	
	public final static int MODE_VIEW = 2;
	public final static int MODE_EDIT = 1;
	public final static int MODE_NEW = 0;
	
	/**
	 * Starts in view mode until one of the open methods sets it.
	 */
	public int mode = MODE_VIEW;
	
	
	/**
	 * Constructor
	 */
	public BaseEditDialog(){
		
	}
	
	/**
	 * Constructor
	 */
	public BaseEditDialog(DbConnection connection){
		// Only this constructor builds the layout. With the no-argument one, the subclass must
		// call buildLayout itself after assigning what its initFields needs.
		this.connection = connection;
		// Runs before any subclass constructor body, so initFields cannot see fields that a
		// subclass assigns after super(connection).
		buildLayout();
	}
	
	protected void buildLayout(){
		initFields();
		if(showCancel){
			getContentPane().add(new JScrollPane(createTablePanel()), BorderLayout.CENTER);
		}else{
			JPanel panel = createTablePanel();
			panel.setBorder(BorderFactory.createEtchedBorder());
			getContentPane().add(panel, BorderLayout.CENTER);
		}
		
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		
		setDialogSize();
		centerOnScreen();
		
		setModal(true);
	}
	
	protected void initFields(){
		
	}
	
	protected void setDialogSize(){
	}
	
	protected JPanel createButtonPanel(){
		JPanel panel = new JPanel();
		
		JButton btnOk = new JButton("确定", Resource.getIcon("ok"));
		btnOk.addActionListener(new ActionBase(this){
			public void actionPerformed(ActionEvent e){
				((BaseEditDialog)source).executeCreate();
				
				// executeCreate catches its own exceptions, so accepted is set whenever it
				// returns.
				accepted = true;
			}
		});
		
		JButton btnCancel = new JButton("取消", Resource.getIcon("cancel"));
		btnCancel.addActionListener(new ActionBase(this){
			public void actionPerformed(ActionEvent e) {
				((BaseEditDialog)source).setVisible(false);
			}
		});
		
		JButton btnUseSql = new JButton("查看SQL", Resource.getIcon("sql"));
		btnUseSql.addActionListener(new ActionBase(this){
			public void actionPerformed(ActionEvent e){
				((BaseEditDialog)source).showSql();
			}
		});
		
		panel.add(btnOk);
		panel.add(btnCancel);
		panel.add(btnUseSql);
		return panel;

	}
	
	
	protected void executeCreate(){
		try{
			
			connection.execute(buildSql());
			showMessage(objectLabel + getObjectName() + "创建成功");
			// On failure the error is shown and the dialog stays open for correction.
			setVisible(false);

		}catch(Exception e){
			showError(e);
		}
	}
	
	protected String getObjectName(){
		return currentName;
	}
	
	
	
	protected String buildSql(){
		return "";
	}
	
	protected String buildEditSql(){
		return "";
	}
	
	
	
	public void showSql(){
		MessageDialogs.showText("SQL", buildSql());
	}
	
	public void openForView(HashMap values){
		this.mode = MODE_VIEW;
		this.setTitle("查看" + objectLabel);
		setVisible(true);
	}
	
	public void openNew(){
		openWithRow(null);
	}

	public void openWithRow(Row row){
		this.mode = MODE_NEW;
		if(row != null){
			this.setTitle("复制" + objectLabel);
			
		}else{
			this.setTitle("新建" + objectLabel);
		}
		this.currentRow = row;
		setVisible(true);
	}

	public void openForEdit(Row row){
		this.mode = MODE_EDIT;
		this.setTitle("修改" + objectLabel);
		this.currentRow = row;
		setVisible(true);
	}
}
