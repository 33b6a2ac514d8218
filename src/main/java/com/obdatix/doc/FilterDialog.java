/*
 * Non-modal dialog that picks an image filter and edits its parameters, writing them to the
 * editor's active target as the ":filter" and ":filterParam" shape properties. The list on the
 * left holds the filter items; selecting one swaps the right pane for the editor that
 * createEditorPanel returns, which is either the filter's own editor from ImageFilters or a
 * ParamEditor built from a fixed table of sliders, combos and color buttons. currentEditor is
 * shared state naming the editor last shown, and Apply and actionPerformed read its parameters.
 * With auto-apply checked, a selection or parameter change is written at once.
 */
package com.obdatix.doc;

import com.hg.swing.ColorButton;
import com.hg.swing.ComboItem;
import com.hg.swing.EditableComboBox;
import com.hg.swing.FormField;
import com.hg.xdoc.XImgFilter;
import com.hg.xdoc.XImgFilterEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**图片滤镜选择与参数编辑
 */
public class FilterDialog extends InputDialog implements ActionListener{
  private JList filterList;
  private JSplitPane splitPane;
  private JCheckBox autoApply;
  private DocEditor editor;
  /**
   * Maps a filter key to its editor, so returning to a filter shows the same panel with its values
   * kept.
   */
  private HashMap editorCache = new HashMap();

  /**
   * Selecting the matching item also runs the selection listener, which with auto-apply on writes
   * the filter; the editor is then loaded with param. A name that matches no item changes nothing.
   */
  public void selectFilter(String name,String param){
    ListModel model = filterList.getModel();
    for(int i=0;i<model.getSize();i++){
      if(((ComboItem)model.getElementAt(i)).key.equals(name)){
        filterList.setSelectedIndex(i);
        filterList.scrollRectToVisible(
          filterList.getCellBounds(i,i));
        splitPane.setRightComponent(createEditorPanel((ComboItem)model.getElementAt(i)));
        currentEditor.setParam(param);
        break;
      }
    }
  }

  public FilterDialog(DocEditor editor){
    this.editor = editor;
    this.setModal(false);
    this.setTitle("滤镜");
    this.setSize(400, 200);
    splitPane = new JSplitPane();
    filterList = new JList();
    filterList.addListSelectionListener(new ListSelectionListener(){
      public void valueChanged(ListSelectionEvent e){
        // Each selection swaps in that filter's editor panel and, with auto-apply checked, writes
        // the chosen key as ":filter".
        splitPane.setRightComponent(createEditorPanel((ComboItem)(filterList.getSelectedValue())));
        if(autoApply.isSelected()){
          FilterDialog.this.editor.getActiveTarget().setShapeProperty(":filter",((ComboItem)(filterList.getSelectedValue())).key);
        }
      }
    });
    // The list reuses the filter combo's model, and its first item's label becomes a single space.
    filterList.setModel(PropertyPanel.createFilterCombo().getModel());
    ((ComboItem)filterList.getModel().getElementAt(0)).label=" ";
    this.splitPane.setLeftComponent(new JScrollPane(filterList));
    splitPane.setOneTouchExpandable(true);
    splitPane.setDividerLocation(120);
    this.getContentPane().add(splitPane, BorderLayout.CENTER);
    JPanel buttonPanel = new JPanel();
    autoApply = new JCheckBox("自动应用");
    autoApply.setSelected(true);
    buttonPanel.add(autoApply);
    JButton randButton = new JButton("应用");
    randButton.addActionListener(new ActionListener(){
		public void actionPerformed(ActionEvent e) {
	        // Apply writes the filter and, once an editor has been shown, its parameters, whether
	        // or not auto-apply is checked.
	        FilterDialog.this.editor.getActiveTarget().setShapeProperty(":filter",((ComboItem)(filterList.getSelectedValue())).key);
	        if(currentEditor!=null)
	            FilterDialog.this.editor.getActiveTarget().setShapeProperty(":filterParam",currentEditor.getParam());
		}
    });;
    buttonPanel.add(randButton);
    JButton closeButton = new JButton("关闭");

    closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
      	setVisible(false);
      }
    });
    buttonPanel.add(closeButton);
    this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    this.centerOnScreen();
  }

  /**
   * Set by every createEditorPanel call; Apply and actionPerformed read their parameters from it.
   */
  private XImgFilterEditor currentEditor;

  //字段参数
  private Component createEditorPanel(ComboItem filter){
    // A filter in ImageFilters with the same name supplies its own editor, otherwise a ParamEditor
    // is built; the dialog becomes its change listener and the editor is cached under the key.
    if (!editorCache.containsKey(filter.key)){
      currentEditor=null;
      for(int i=0;i<ImageFilters.getFilters().size();i++){
        XImgFilter f=(XImgFilter)ImageFilters.getFilters().get(i);
        if(filter.key.equals(f.getName())){
          currentEditor = f.createEditor();
          break;
        }
      }
      if(currentEditor==null)
        currentEditor = new ParamEditor(this,filter.key);
      currentEditor.setChangeListener(this);
      editorCache.put(filter.key, currentEditor);
    }
    // New or cached, the editor for this key becomes currentEditor, so showing a panel also
    // retargets Apply.
    currentEditor = (XImgFilterEditor)editorCache.get(filter.key);
    return currentEditor.getComp();
  }

  /**
   * ParamEditor appends this blank field last in each list, and getParam leaves it out.
   */
  private FormField createSpacerField(){
    FormField spacerField = new FormField("", "", new JLabel());
    spacerField.width = 100;
    return spacerField;
  }

  /**
   * Runs for editors that report changes to this listener, writing the current parameters without
   * checking auto-apply.
   */
  public void actionPerformed(ActionEvent e) {
    editor.getActiveTarget().setShapeProperty(":filterParam",currentEditor.getParam());
  }

  /**
   * Form editor for filters without their own editor. The dialog looks fields up through its items
   * list, so each method points items at this editor's params before building, reading or writing
   * fields.
   */
  static class ParamEditor implements XImgFilterEditor{
    private FilterDialog dialog;
    private JPanel panel;
    private ArrayList params;
    public ParamEditor(FilterDialog d,String key){
      dialog = d;
      dialog.items = buildParams(key);
      panel = dialog.createTablePanel();
      dialog.items = null;
    }
    private ArrayList buildParams(String key){
      // Fields are named p0, p1 and so on in the order added, which is the order of values in the
      // parameter string; shadow, for example, yields three sliders p0 to p2. An unknown key
      // yields only the spacer, so its parameter string is empty.
      params=new ArrayList();
      int i=0;
      if (key.equals("transparent")){
        params.add(new FormField("p" + i++, "透明度", new SliderParam(this, 0,255,128,50,10)));
      } else if (key.equals("quantize")){
        params.add(new FormField("p" + i++, "颜色数", new ComboParam(this,new String[]{"2","4","8","16","32","64","128","256"},"256")));
      } else if (key.equals("gradual")){
        params.add(new FormField("p" + i++, "渐变类型", new SliderParam(this, 1,18,1,1,-1)));
      } else if (key.equals("bin")||key.equals("edge")){
        params.add(new FormField("p" + i++, "亮度", new SliderParam(this,0,255,128,50,10)));
        params.add(new FormField("p" + i++, "前景色", new ColorParam(this,Color.BLACK)));
        params.add(new FormField("p" + i++, "背景色", new ColorParam(this,Color.WHITE)));
      }else if (key.equals("contrast")){
        params.add(new FormField("p" + i++, "对比度", new SliderParam(this, 0,100,0,10,-1)));
      }else if (key.equals("rotate")||key.equals("shear")){
        params.add(new FormField("p" + i++, "角度", new SliderParam(this,0, 360, 0, 90, 30)));
      }else if (key.equals("twirl")){
        params.add(new FormField("p" + i++, "角度", new SliderParam(this,0, 360, 90, 90, 30)));
      }else if (key.equals("light")){
        params.add(new FormField("p" + i++, "角度", new SliderParam(this,0,360,150,90,30)));
      }else if (key.equals("blur")){
        params.add(new FormField("p" + i++, "半径", new SliderParam(this,0, 50, 5, 10, 5)));
      }else if (key.equals("3d")){
        params.add(new FormField("p" + i++, "深度", new ComboParam(this,new String[]{"5","10","15","20","25","30"},"10")));
        params.add(new FormField("p" + i++, "x变化系数", new ComboParam(this,new String[]{"-2","-1","0","1","2"},"1")));
        params.add(new FormField("p" + i++, "y变化系数", new ComboParam(this,new String[]{"-2","-1","0","1","2"},"1")));
      }else if (key.equals("glint")){
        params.add(new FormField("p" + i++, "起始值", new SliderParam(this,0,100,0,10,80)));
      }else if (key.equals("emboss")){
        params.add(new FormField("p" + i++, "角度", new SliderParam(this,0,360,90,90,-90)));
        params.add(new FormField("p" + i++, "背景色", new ColorParam(this,new Color(127,127,127))));
      }else if (key.equals("shadow")){
        params.add(new FormField("p" + i++, "距离", new SliderParam(this,0,100,5,10,5)));
        params.add(new FormField("p" + i++, "角度", new SliderParam(this,0,360,315,90,30)));
        params.add(new FormField("p" + i++, "半径", new SliderParam(this,0,50,5,10,5)));
      }else if (key.equals("glow")){
        params.add(new FormField("p" + i++, "亮度", new SliderParam(this,0,100,50,10,5)));
      }else if (key.equals("dissolve")){
        params.add(new FormField("p" + i++, "溶解度", new SliderParam(this,0,100,0,10,80)));
      }
      params.add(dialog.createSpacerField());
      return params;
    }
    /**
     * Arguments are min, max, initial value, major and minor tick spacing; a minor spacing of zero
     * or less leaves minor ticks off, as the -1 for gradual does. Each move shows the value as a
     * tooltip and applies the parameters.
     */
    static class SliderParam extends JSlider{
      public SliderParam(final ParamEditor editor, int min, int max, int value, int majorSpacing, int minorSpacing) {
        super(min, max, value);
        setPaintLabels(true);
        setMajorTickSpacing(majorSpacing);
        if(minorSpacing>0)
          setMinorTickSpacing(minorSpacing);
        setPaintTicks(true);
        addChangeListener(new ChangeListener(){
					public void stateChanged(ChangeEvent e) {
						JSlider slider = (JSlider)e.getSource();
						slider.setToolTipText(String.valueOf(slider.getValue()));
						editor.applyParams();
					}
        });
      }
    }
    /**
     * Editable, so a value outside the list can be typed; the default is selected before the
     * listener is added, so building the combo applies nothing.
     */
    static class ComboParam extends EditableComboBox{
      public ComboParam(final ParamEditor editor,String[] vals,String def) {
        setEditable(true);
        for(int i=0;i<vals.length;i++){
          addItem(vals[i]);
        }
        if(def!=null)
          setSelectedItem(def);
        addActionListener(new ActionListener(){
					public void actionPerformed(ActionEvent e) {
						editor.applyParams();
					}
        });
      }
    }
    static class ColorParam extends ColorButton{
      private final ParamEditor editor;
      public ColorParam(ParamEditor editor,Color c) {
        super(c);
        this.editor = editor;
      }
      /**
       * Each color change goes through applyParams.
       */
      public void onColorChanged(Color c){
        editor.applyParams();
      }
    }

    /**
     * Parameter edits reach the target only while auto-apply is checked; otherwise they wait for
     * the Apply button.
     */
    protected void applyParams(){
      if(dialog.autoApply.isSelected()){
        dialog.editor.getActiveTarget().setShapeProperty(":filterParam",getParam());
      }
    }

    public Component getComp() {
      return panel;
    }

    /**
     * Changes from this editor go through applyParams, not through a listener.
     */
    public void setChangeListener(ActionListener l) {
      
    }
    /**
     * Joins the values of all fields but the last, the spacer, with commas; three fields give
     * "v0,v1,v2".
     */
    public String getParam(){
      dialog.items = params;
      StringBuffer value = new StringBuffer();
      for (int i = 0; i < params.size() - 1; i++) {
        if (i > 0)
          value.append(",");
        FormField paramField = (FormField) params.get(i);
        value.append(dialog.getValue(paramField.name));
      }
      return value.toString();
    }
    /**
     * Values go to p0, p1 and so on in order; an empty param splits into one empty string, which
     * goes to p0.
     */
    public void setParam(String param) {
      String[] ss = param.split(",");
      dialog.items = params;
      for (int i = 0; i < ss.length; i++) {
        dialog.setValue("p" + i, ss[i]);
      }
    }
  }
}
