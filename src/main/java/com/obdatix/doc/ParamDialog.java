/*
 * Modal form for creating or editing a template parameter held as a NamedValue. The constructor
 * builds the fields and layout once through checkInput. showCreateMode or showEditMode then sets
 * mode and opens the dialog, and confirm checks the name, writes the form into paramDef and ends
 * in the superclass confirm. The extra save-new button reuses confirm and records in saved whether
 * a new parameter was produced.
 */
package com.obdatix.doc;

import com.hg.swing.ColorEditor;
import com.hg.swing.ComboItem;
import com.hg.swing.EditableComboBox;
import com.hg.swing.FormField;
import com.hg.swing.InputField;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;

/**
 * 模板参数编辑框
 */
public class ParamDialog extends InputDialog{
	private DocEditor owner;
	/**
	 * Must be set by the caller before showEditMode, which reads it; confirm replaces it with a
	 * new object in create mode.
	 */
	public NamedValue paramDef;		// 编辑的模板参数信息
	/** “保存新建”按钮 */
	private JButton saveNewButton;
	public boolean saved = false;

	public ParamDialog(DocEditor owner) {
		this.owner = owner;
		// 创建表单字段
        checkInput();
        setModal(true);
	}
	
	/**
	 * 创建参数输入框的界面元素
	 */
	@Override
	public void checkInput(){
        // 名称：INPUT输入框
        items.add(new FormField("name", "名称", new InputField()));
        // 标题：INPUT输入框
        items.add(new FormField("caption", "标题", new InputField()));
        // 输入类型：下拉框，修改类型参数信息
        EditableComboBox inputType = new EditableComboBox();
        inputType.addItem(new ComboItem("text", "文本框"));
        inputType.addItem(new ComboItem("textarea", "大文本"));
        inputType.addItem(new ComboItem("date", "日期"));
        inputType.addItem(new ComboItem("password", "密码框"));
        inputType.addItem(new ComboItem("combo", "组合框"));
        inputType.addItem(new ComboItem("select", "下拉框"));
        inputType.addItem(new ComboItem("list", "列表"));
        inputType.addItem(new ComboItem("radio", "单选框"));
        inputType.addItem(new ComboItem("check", "复选框"));
        inputType.addItem(new ComboItem("image", "图片"));
        inputType.addItem(new ComboItem("file", "文件"));
        inputType.addItem(new ComboItem("color", "颜色"));
        inputType.addItem(new ComboItem("shape", "图形"));
        inputType.addItem(new ComboItem("hidden", "隐藏"));
        items.add(new FormField("inputType", "输入类型", inputType));
        // 缺省值
        FormField f = new FormField("value", "缺省值", new ColorEditor());
        f.maxLength = 50;
        items.add(f);
        // 可选值
        f = new FormField("option", "可选值", new ColorEditor());
        f.maxLength = 100;
        items.add(f);
        // 创建界面
		getContentPane().add(createTablePanel(), BorderLayout.CENTER);
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
        setSize(350, 220);
        centerOnScreen();
	}
	
	/**
	 * 显示用于新建参数的界面
	 */
	public void showCreateMode(){
		// Mode 0 makes confirm create a new NamedValue; showEditMode sets mode 1 so confirm
		// updates paramDef in place.
		mode = 0;
		// 可编辑参数名称
		((InputField) findItem("name").component).setEditable(true);
		// 界面标题
		setTitle("创建参数");
		saveNewButton.setVisible(true);
		saved = false;
		setVisible(true);
	}

	/**
	 * 保存编辑信息
	 */
	public void confirm() {
		// 参数名称不可为空
		if (checkNotEmpty("name"))
			return;
		// Reached only when checkNotEmpty returned false. A name that normalizeName rejects by
		// throwing is dropped silently, leaving the dialog open and paramDef untouched.
		try{
			// 规范参数名称
			setValue("name", NameResolver.normalizeName(owner, getValue("name")));
		}catch(Exception e){
			return;
		}
		if(mode == 0){
			// 创建新值
			paramDef = new NamedValue(getValue("name"), getValue("value"));
		}else{
			// 更新参数信息
			paramDef.name = getValue("name");
			paramDef.value = getValue("value");
		}
		// Type, option and caption are written in both modes, once paramDef is either the new or
		// the edited instance.
		paramDef.type = getValue("inputType");
		paramDef.note = getValue("option");
		paramDef.label = getValue("caption");
		super.confirm();
	}
	
	/**
	 * 显示需要编辑的参数信息
	 */
	public void showEditMode(){
		mode = 1;
		setTitle("编辑参数");
		saveNewButton.setVisible(false);
		setValue("name", paramDef.name);
		setValue("caption", paramDef.label);
		setValue("value", paramDef.value);
		setValue("option", paramDef.note);
		// The form is filled from paramDef before opening; because the dialog is modal, setVisible
		// blocks until it closes.
		setValue("inputType", paramDef.type);
		setVisible(true);
	}

	@Override
	protected ArrayList createButtons() {
		ArrayList buttons = super.createButtons();
		saveNewButton = new JButton("保存新建");
		saveNewButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent event) {
				// saved is true only when confirm swapped in a new NamedValue, that is, in create
				// mode after the name passed; a rejected name keeps the same object, so saved is
				// false.
				NamedValue before = paramDef;
				confirm();
				saved = paramDef != before;
			}
		});
		// Index 0 puts the save-new button before the inherited buttons.
		buttons.add(0, saveNewButton);
		return buttons;
	}
}
