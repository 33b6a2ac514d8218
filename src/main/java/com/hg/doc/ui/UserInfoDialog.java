/*
 * Modal form for user ID, password and mail that either registers a new user or, after loadUser,
 * updates an existing one through the service.
 */
package com.hg.doc.ui;

import com.obdatix.doc.XDocClient;
import com.hg.swing.BaseDialog;
import com.hg.swing.ErrorDialog;
import com.hg.swing.FormField;
import com.hg.swing.InputField;
import com.talvezo.util.HgException;

import java.awt.BorderLayout;
import java.net.ConnectException;
import java.util.Map;

import javax.swing.JPasswordField;

public class UserInfoDialog extends BaseDialog{
	
	private XDocClient service;
	private String userName;
	private boolean editMode=false;
	public UserInfoDialog(XDocClient service,String userName){
		checkInput();
		// Stored only to be passed as the first argument of register.
		this.userName=userName;
		this.service=service;
		setModal(true);
	}
	
	public void checkInput() {
		items.add(new FormField("name","用户ID",new InputField()));
		items.add(new FormField("password","口令",new JPasswordField()));
		
		items.add(new FormField("mail","邮箱",new InputField()));
		getContentPane().add(createTablePanel(),BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(),BorderLayout.SOUTH);
		setSize(320,160);
		setTitle("注册");
		centerOnScreen();
	}

	/**
	 * Switches to edit mode: disables the ID field, copies each map entry into the field of the
	 * same name, then shows the dialog, which blocks because it is modal.
	 */
	public void loadUser(Map userInfo) {
		setTitle("修改用户信息");
		findItem("name").component.setEnabled(false);

		for(Object key:userInfo.keySet()){
			String name=(String)key;
			setValue(name,(String)userInfo.get(name));
		}
		editMode=true;
		setVisible(true);
	}
	
	@Override
	public void confirm() {
		try {
			// Every field's value goes to the service; super.confirm runs only if the service call
			// does not throw.
			if(this.editMode){
				service.setUserInfo(getValues());
			}else{
				service.register(userName, getValues());
			}
			super.confirm();
		} catch (ConnectException e) {
			ErrorDialog.show(this, new HgException("与服务器连接失败",e));
		} catch (Exception e) {
			ErrorDialog.show(this, e);
		}
	}
}
