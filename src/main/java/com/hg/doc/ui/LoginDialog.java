/*
 * Shows a modal login form for the server URL, user and password, prefilled from saved settings,
 * and logs in through the client's connection on confirm. Settings are written back only after a
 * successful login, and the remember box decides whether user and password are kept.
 */
package com.hg.doc.ui;

import com.obdatix.doc.AppSettings;
import com.obdatix.doc.DocClient;
import com.obdatix.doc.XDocClient;
import com.hg.swing.BaseDialog;
import com.hg.swing.ErrorDialog;
import com.hg.swing.FormField;
import com.hg.swing.InputField;
import com.talvezo.util.HgException;
import com.talvezo.util.SysMgr;

import java.awt.BorderLayout;
import java.net.ConnectException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class LoginDialog extends BaseDialog{
	private XDocClient service;
	private JCheckBox rememberBox;
	
	public LoginDialog(DocClient client){
		// Builds the form before the service field is set; this step only reads saved settings and
		// lays out components.
		checkInput();
		service=client.connection;
		setModal(true);
	}

	public void checkInput() {
		// The URL falls back first to the saved setting, then to the "serverUrl" system property,
		// and then to a localhost address.
		items.add(new FormField("url","服务器",new InputField(
				AppSettings.getSettingWithDefault("docClient.url",SysMgr.getProperty("serverUrl","http://localhost:8080/xdoc")))));
		items.add(new FormField("user","用户名",new InputField(
				AppSettings.getSettingWithDefault("docClient.user",""))));
		items.add(new FormField("password","口令",new JPasswordField(
				AppSettings.getSettingWithDefault("docClient.password",""))));
		rememberBox=new JCheckBox("记住密码",AppSettings.getSettingWithDefault("docClient.saveUserPass","true").equals("true"));
		JPanel tablePanel=createTablePanel();
		tablePanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		getContentPane().add(tablePanel,BorderLayout.CENTER);
		JPanel buttonPanel=createButtonPanel();
		// Index 0 places the remember box ahead of the buttons in the panel.
		buttonPanel.add(rememberBox,0);
		getContentPane().add(buttonPanel,BorderLayout.SOUTH);
		setSize(320,160);
		setTitle("登录");
		centerOnScreen();
	}
	
	protected ArrayList createButtons(){
		ArrayList buttons=super.createButtons();
		((JButton)buttons.get(0)).setText("登录");
		return buttons;
	}
	
	protected void openRegister(){
		UserInfoDialog dialog=new UserInfoDialog(service,getValue("url"));
		dialog.setVisible(true);
		if(dialog.accepted){
			setValue("user",dialog.getValue("name"));
			setValue("password",dialog.getValue("password"));
			confirm();
		}
	}
	
	public void confirm(){
		try{
			// Logging in comes first, so super.confirm and the settings writes run only when no
			// exception is thrown.
			service.login(getValue("url"),getValue("user"),getValue("password"));
			
			super.confirm();
			
			/**
			 * 保存配置信息
			 */
			AppSettings.putSetting("docClient.url",getValue("url"));
			// With the box unchecked, user and password are overwritten with empty strings, while
			// the URL is always saved.
			AppSettings.putSetting("docClient.user",rememberBox.isSelected()?getValue("user"):"");
			AppSettings.putSetting("docClient.password",rememberBox.isSelected()?getValue("password"):"");
			AppSettings.putSetting("docClient.saveUserPass",String.valueOf(rememberBox.isSelected()));
		}catch(ConnectException e){
			ErrorDialog.show(this, new HgException("与服务器连接失败，请检查服务器URL是否正确。",e));
		}catch(Exception e){
			ErrorDialog.show(this, e);
		}
	}
}
