/*
 * A modal wizard that takes the user from picking a data source (an XML address, a database
 * connection, or one of the document's existing data sets) through a query, a display type and a
 * layout preview, then inserts the new element into the editor's active target. Each step is a
 * CardLayout card whose string key is held in currentStep. goNext and goPrevious move between the
 * cards, and updateStepUi keeps the buttons and title matched to the current step. showForDocument
 * or showForComponent must run first: they set document, fill the source lists from it and borrow
 * the XML pane's address bar. At the compType step the chosen display type builds currentEditor
 * and hands it to one of the editor's viewers. finish inserts or pastes that element; finish and
 * cancel both return the address bar and hide the dialog, and confirmed is left as the result.
 */
package com.obdatix.doc;

import com.hg.jdbc.JdbcDataSource;
import com.hg.sql.SqlText;
import com.hg.swing.ActionBase;
import com.hg.swing.ComboItem;
import com.hg.swing.DataTypeEditors;
import com.hg.swing.DbConnection;
import com.hg.swing.EditableComboBox;
import com.hg.swing.ErrorDialog;
import com.hg.swing.FieldPickerDialog;
import com.hg.swing.FormField;
import com.hg.swing.InputField;
import com.hg.swing.ParamPanel;
import com.hg.swing.Resource;
import com.hg.swing.SwingUtil;
import com.talvezo.util.SchemaConverter;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Per-run state lives in fields: the show methods set document and dialogLocation, goNext builds
 * currentEditor, and finish consumes them, so a new run overwrites the last one.
 */
public class ImportWizard extends JDialog {
    private JPanel cardPanel;
    private JPanel dataSourcePanel;
    private JPanel xmlUrlPanel;
    private JPanel connectionPanel;
    private JPanel sqlPanel;
    private JPanel compTypePanel;
    private JPanel layoutPanel;
    private ParamPanel chartPropertyEditor;
    private JRadioButton dbRadio;
    private JRadioButton xmlRadio;
    private JRadioButton dataSetRadio;
    private JRadioButton listRadio;
    private JRadioButton groupDetailRadio;
    private JRadioButton crossTabRadio;
    private JRadioButton chartRadio;
    private JRadioButton pagedListRadio;
    private JRadioButton tableListRadio;
    private JRadioButton groupTableRadio;
    private JRadioButton crossTableRadio;
    private CardLayout cardLayout;
    /**
     * Editable, so the selected item may be typed text rather than a listed name. The first entry
     * is empty, followed by the sorted names of document and cached connections.
     */
    private EditableComboBox connectionCombo;
    private InputPanel sqlBuilderPanel;
    private JComboBox dataSetCombo;
    /**
     * Maps each card key to the title set by updateStepUi. Its keys must match the names passed to
     * cardPanel.add, or the title becomes null.
     */
    private HashMap stepTitles = new HashMap();
    private XDoc document;
    private DocEditor context;
    /**
     * Top-left corner used by applyTargetSettings when it places the new element.
     */
    private Point dialogLocation = new Point(0, 0);
    private JLabel titleLabel;
    private JButton previousButton;
    private JButton nextButton;
    public JCheckBox showOnNewDocCheck;
    /**
     * Key of the visible card: one of dsType, xmlUrl, conn, sql, compType or layout.
     */
    private String currentStep = "dsType";
    /**
     * Element built at the compType step. It stays null until then, and finish and
     * applyTargetSettings depend on it being set.
     */
    private CanvasElement currentEditor;

    /**
     * Wizard was accepted.
     */
    public boolean confirmed = false;

    /**
     * Builds the six cards under the keys used by goNext and goPrevious. It needs cardPanel,
     * cardLayout, context and the title and button widgets to exist already, because the
     * updateStepUi call at the end touches titleLabel and both buttons.
     */
    private void initComponents() {
        cardPanel.setBorder(BorderFactory.createEtchedBorder());

        dataSourcePanel = new JPanel(new GridLayout(2, 2));
        ButtonGroup dsGroup = new ButtonGroup();
        dbRadio = new JRadioButton("数据库");
        xmlRadio = new JRadioButton("XML数据(xml,html,xls,txt...)");
        dataSetRadio = new JRadioButton("数据集");
        dsGroup.add(dbRadio);
        dsGroup.add(xmlRadio);
        dsGroup.add(dataSetRadio);
        dataSourcePanel.add(xmlRadio);
        // The XML source is the default, so goNext from dsType leads to xmlUrl unless the user
        // picks another radio.
        xmlRadio.setSelected(true);
        dataSourcePanel.add(dbRadio);

        dataSetCombo = new JComboBox();
        JPanel dsP2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        dsP2.setPreferredSize(new Dimension(0, 24));
        dsP2.add(dataSetRadio);
        dsP2.add(dataSetCombo);
        // Focusing the data set combo selects its radio, so choosing a name also chooses that
        // source.
        dataSetCombo.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                dataSetRadio.setSelected(true);
            }

            public void focusLost(FocusEvent e) {
            }
        });
        dataSourcePanel.add(dsP2);

        cardPanel.add(dataSourcePanel, "dsType");

        // Left empty here; each show method places the XML pane's address bar in it.
        xmlUrlPanel = new JPanel(new BorderLayout());
        cardPanel.add(xmlUrlPanel, "xmlUrl");

        connectionPanel = new JPanel(new BorderLayout());
        JToolBar toolbar = new JToolBar();
        toolbar.setLayout(new BorderLayout());
        toolbar.setFloatable(false);

        connectionCombo = new EditableComboBox();
        connectionCombo.setEditable(true);

        // The empty entry means no named connection, in which case openQueryBuilder opens a
        // default connection. The saved guideConn value is then preselected, and goNext stores it
        // again when leaving the conn step.
        connectionCombo.addItem("");
        connectionCombo.setSelectedItem(AppSettings.getSettingWithDefault("guideConn", ""));

        JButton addConnButton = new JButton(Resource.getIcon("add"));
        addConnButton.setToolTipText("新建连接...");
        addConnButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ConnectionDialog cd = new ConnectionDialog(context);
                cd.showCreate();

                if (cd.accepted) {
                    // A duplicate name only triggers a message; the map and the combo stay
                    // unchanged.
                    if (document.connMap.get(cd.connection.name) != null) {
                        JOptionPane.showMessageDialog(null, new StringBuffer("数据库连接")
                                .append(cd.connection.name).append("已经存在").toString());
                    } else {
                        document.connMap.put(cd.connection.name, cd.connection);
                        // The combo is rebuilt before the new name is selected, so the name is
                        // already a listed item.
                        refreshSources();
                        connectionCombo.setSelectedItem(cd.connection.name);
                        context.dataPanel.refreshModel("conn");
                    }
                }
            }
        });
        toolbar.add(connectionCombo, BorderLayout.CENTER);
        toolbar.add(addConnButton, BorderLayout.EAST);

        connectionPanel.add(toolbar, BorderLayout.NORTH);
        cardPanel.add(connectionPanel, "conn");

        sqlPanel = new JPanel(new BorderLayout());
        sqlBuilderPanel = new InputPanel(context);

        JButton qrybButton = new JButton("设计查询", Resource.getIcon("qrybld"));
        qrybButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                openQueryBuilder();
            }
        });
        sqlPanel.add(sqlBuilderPanel, BorderLayout.CENTER);
        sqlPanel.add(qrybButton, BorderLayout.SOUTH);
        cardPanel.add(sqlPanel, "sql");

        // GridLayout with a non-zero row count derives the columns, so the eight radios fill 4
        // rows by 2 columns in add order, pairing each type with its table form and the paged list
        // with the chart.
        compTypePanel = new JPanel(new GridLayout(4, 1));
        ButtonGroup compTypeGroup = new ButtonGroup();
        listRadio = new JRadioButton("卡片/普通列表");
        pagedListRadio = new JRadioButton("分页列表");
        groupDetailRadio = new JRadioButton("分组明细表");
        this.crossTabRadio = new JRadioButton("交叉表");
        tableListRadio = new JRadioButton("列表(表格)");
        groupTableRadio = new JRadioButton("分组明细表(表格)");
        crossTableRadio = new JRadioButton("交叉表(表格)");
        chartRadio = new JRadioButton("图表");
        listRadio.setSelected(true);
        compTypeGroup.add(listRadio);
        compTypeGroup.add(groupDetailRadio);
        compTypeGroup.add(this.crossTabRadio);
        compTypeGroup.add(chartRadio);
        compTypeGroup.add(tableListRadio);
        compTypeGroup.add(groupTableRadio);
        compTypeGroup.add(crossTableRadio);
        compTypeGroup.add(pagedListRadio);
        compTypePanel.add(listRadio);
        compTypePanel.add(tableListRadio);
        compTypePanel.add(groupDetailRadio);
        compTypePanel.add(groupTableRadio);
        compTypePanel.add(this.crossTabRadio);
        compTypePanel.add(crossTableRadio);
        compTypePanel.add(pagedListRadio);
        compTypePanel.add(chartRadio);
        cardPanel.add(compTypePanel, "compType");

        layoutPanel = new JPanel(new BorderLayout());
        cardPanel.add(layoutPanel, "layout");

        // Legend values are empty, visible or hidden, and the empty one is listed first.
        EditableComboBox legend = new EditableComboBox();
        legend.addItem(new ComboItem("", "自动"));
        legend.addItem(new ComboItem("visible", "显示"));
        legend.addItem(new ComboItem("hidden", "隐藏"));

        // The field keys act as attribute names: finish copies getAttMap into the chart element's
        // attributes.
        chartPropertyEditor = new ParamPanel();
        chartPropertyEditor.addField(new FormField("type", "类型", DataTypeEditors.createChartTypeCombo()));
        chartPropertyEditor.addField(new FormField("title", "标题", new InputField()));
        chartPropertyEditor.addField(new FormField("subTitle", "副标题", new InputField()));
        chartPropertyEditor.addField(new FormField("labelX", "X轴标签", new InputField()));
        chartPropertyEditor.addField(new FormField("labelY", "Y轴标签", new InputField()));
        chartPropertyEditor.addField(new FormField("legend", "图例", legend));
        chartPropertyEditor.build();

        stepTitles.put("dsType", "数据源类型");
        stepTitles.put("xmlUrl", "XML/HTML URL地址");
        stepTitles.put("conn", "数据库连接");
        stepTitles.put("sql", "选择数据");
        stepTitles.put("compType", "显示方式");
        stepTitles.put("layout", "布局选项");
        // updateStepUi also sets the title for the first card.
        cardLayout.show(cardPanel, "dsType");
        updateStepUi();
    }

    /**
     * When enable is false, only the table-form types and the chart stay usable. If one of the
     * disabled types was selected, the selection moves to tableListRadio so a usable choice
     * remains; for example, a TableEditor2 target with listRadio selected ends up on the table
     * list.
     */
    public void setCompTypesEnabled(boolean enable) {
        listRadio.setEnabled(enable);
        pagedListRadio.setEnabled(enable);
        groupDetailRadio.setEnabled(enable);
        crossTabRadio.setEnabled(enable);

        if (!enable && (listRadio.isSelected()
                || pagedListRadio.isSelected()
                || groupDetailRadio.isSelected()
                || crossTabRadio.isSelected())
        ) {
            tableListRadio.setSelected(true);
        }
    }


    public void showForDocument(XDoc document) {
        this.document = document;
        // Any exception while reading the caret, such as from a missing active target, falls back
        // to the fixed point 116,116.
        try {
            dialogLocation = context.getActiveTarget().getCaretPoint();
        } catch (Exception ee) {
            dialogLocation = new Point(116, 116);
        }
        context.xmlPanel.setEditing(false);
        // A Swing component has only one parent, so adding the XML pane's address bar here moves it
        // out of the pane; showToolbar() puts it back on finish or cancel.
        xmlUrlPanel.add(context.xmlPanel.getAddressBar(), BorderLayout.CENTER);
        // refreshSources reads document, so the assignment at the top has to come first.
        refreshSources();
        currentStep = "dsType";
        cardLayout.show(cardPanel, currentStep);
        updateStepUi();

        // The non-table types are offered only when the active target is neither a TableEditor2
        // nor a DocumentCanvas, which matches finish: it pastes table results into those two
        // targets instead of inserting them.
        setCompTypesEnabled(!(context.getActiveTarget() instanceof TableEditor2)
                && !(context.getActiveTarget() instanceof DocumentCanvas));

        // The dialog is modal, so this call blocks until finish or cancel hides it; the caller can
        // then read confirmed.
        setVisible(true);
    }

    /**
     * Skips the source steps and opens at compType with defaultText as the query, placing the
     * element at location. The source radios and combos keep their state from any earlier run, and
     * applyTargetSettings reads that state.
     */
    public void showForComponent(XDoc document, String defaultText, Point location,
                                 ContainerItem target
    ) {
        this.document = document;
        refreshSources();
        dialogLocation = location;
        sqlBuilderPanel.setText(defaultText);
        context.xmlPanel.setEditing(false);
        xmlUrlPanel.add(context.xmlPanel.getAddressBar(), BorderLayout.CENTER);
        currentStep = "compType";
        cardLayout.show(cardPanel, currentStep);
        updateStepUi();

        // A null target leaves every display type enabled.
        setCompTypesEnabled(target == null 
                || (!(target instanceof TableEditor2)
                && !(target instanceof DocumentCanvas)));

        setVisible(true);
    }

    /**
     * Rebuilds both source combos from document and the connection cache while keeping the current
     * selections where it can.
     */
    private void refreshSources() {
        // Both selections are saved before the item lists are cleared so they can be restored
        // afterwards.
        Object item = connectionCombo.getSelectedItem();
        Object rt = dataSetCombo.getSelectedItem();
        connectionCombo.removeAllItems();

        connectionCombo.addItem("");
        // Merging into one map makes a name that is both a document connection and a cached one
        // appear only once.
        HashMap hm = new HashMap();
        hm.putAll(document.connMap);
        hm.putAll(DocumentCache.getCache());

        Iterator iter = hm.keySet().iterator();
        ArrayList lst = new ArrayList();
        while (iter.hasNext()) {
            lst.add(iter.next());
        }
        // Keys are sorted by natural order, so all of them must be mutually comparable.
        Collections.sort(lst);
        for (int i = 0; i < lst.size(); i++) {
            connectionCombo.addItem(lst.get(i));
        }
        connectionCombo.setSelectedItem(item);

        dataSetCombo.removeAllItems();
        // Data sets are listed in the map's iteration order, without sorting.
        iter = document.rowSetMap.keySet().iterator();
        while (iter.hasNext()) {
            dataSetCombo.addItem(iter.next());
        }
        if (rt != null) {
            dataSetCombo.setSelectedItem(rt);
        }

        // With no data sets, both the combo and its radio are disabled, and a selected data set
        // radio falls back to the XML source.
        dataSetCombo.setEnabled(dataSetCombo.getItemCount() > 0);
        dataSetRadio.setEnabled(dataSetCombo.isEnabled());
        if (dataSetRadio.isSelected() && !dataSetRadio.isEnabled()) {
            xmlRadio.setSelected(true);
        }
    }

    /**
     * Order matters here: context is set before initComponents because InputPanel and the
     * listeners use it, the title and button panels are created before initComponents because
     * updateStepUi needs them, and setSize comes before centerOnScreen, which reads the width and
     * height.
     */
    public ImportWizard(DocEditor ctx) {
        super(ctx.frame);
        if (SwingUtil.iconImage != null) {
            // setIconImage is looked up reflectively; failures are ignored
            try {
                getClass().getMethod("setIconImage", new Class[]{Image.class})
                        .invoke(this, new Object[]{SwingUtil.iconImage});
            } catch (Throwable xe) {
            }
        }

        context = ctx;
        // Closing the window is treated the same as pressing cancel.
        addWindowListener(new WindowListener() {
            public void windowOpened(WindowEvent e) {
            }

            public void windowClosing(WindowEvent e) {
                cancel();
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

        Container content = getContentPane();
        content.setLayout(new BorderLayout());
        content.add(createTitlePanel(), BorderLayout.NORTH);
        content.add(createButtonPanel(), BorderLayout.SOUTH);
        cardPanel = new JPanel();
        // Every card gets a 50-pixel gap on each side.
        cardLayout = new CardLayout(50, 50);
        cardPanel.setLayout(cardLayout);
        content.add(cardPanel, BorderLayout.CENTER);
        initComponents();
        setSize(640, 480);
        setTitle("XDOC向导");
        centerOnScreen();
        setModal(true);
    }

    /**
     * Previous is disabled only on the first step, and Next shows the finish label only on the
     * layout step.
     */
    public void updateStepUi() {
        previousButton.setEnabled(!currentStep.equals("dsType"));
        if (currentStep.equals("layout")) {
            nextButton.setText("完成");
        } else {
            nextButton.setText("下一步");
        }
        titleLabel.setText((String) stepTitles.get(currentStep));
    }

    /**
     * A white strip holding titleLabel, drawn in the label's own font family and style at 26
     * points.
     */
    private Component createTitlePanel() {
        JPanel p = new JPanel();
        p.setLayout(new FlowLayout(FlowLayout.LEFT, 10, 10));
        p.setBackground(Color.WHITE);
        titleLabel = new JLabel("向导");
        titleLabel.setIcon(Resource.getIcon("wiz"));

        Font f = titleLabel.getFont();
        titleLabel.setFont(FontManager.getFont(f.getName(), f.getStyle(), 26.0F));
        p.add(titleLabel);
        return p;
    }

    public void showMessage(String message) {
        JOptionPane.showMessageDialog(this, message);
    }

    public void showError(Exception ee) {
        ErrorDialog.show(this, ee);
    }

    /**
     * Example: on a 1920x1080 screen a 640x480 dialog is placed at ((1920-640)/2, (1080-480)/2) =
     * (640, 300).
     */
    public void centerOnScreen() {
        Dimension sd = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((sd.width - getWidth()) / 2, (sd.height - getHeight()) / 2);
    }

    /**
     * Laid out right-aligned, left to right: the checkbox, a spacer label, Previous, Next, Cancel
     * and a trailing spacer.
     */
    protected JPanel createButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        showOnNewDocCheck = new JCheckBox("新建文档时显示");
        panel.add(showOnNewDocCheck);
        panel.add(new JLabel("          "));
        previousButton = new JButton("上一步", Resource.getIcon("undo"));
        previousButton.addActionListener(new ActionBase(this) {
            public void actionPerformed(ActionEvent e) {
                goPrevious();
            }
        });
        panel.add(previousButton);
        nextButton = new JButton("下一步", Resource.getIcon("redo"));
        nextButton.addActionListener(new ActionBase(this) {
            public void actionPerformed(ActionEvent e) {
                goNext();
            }
        });
        panel.add(nextButton);
        panel.add(createCancelButton());
        panel.add(new JLabel("     "));
        return panel;
    }

    /**
     * Reverses goNext using the current radios. dsType has no predecessor and stays put. For
     * example, a data set source jumps from dsType straight to compType, so going back from
     * compType returns to dsType.
     */
    protected void goPrevious() {
        if (currentStep.equals("conn") || currentStep.equals("xmlUrl")) {
            currentStep = "dsType";

        } else if (currentStep.equals("sql")) {
            if (dbRadio.isSelected()) {
                currentStep = "conn";
            } else {
                currentStep = "xmlUrl";
            }

        } else if (currentStep.equals("compType")) {
            if (dataSetRadio.isSelected()) {
                currentStep = "dsType";
            } else {
                currentStep = "sql";
            }

        } else if (currentStep.equals("layout")) {
            currentStep = "compType";
        }

        // The buttons and title are updated before the card is shown, as in goNext.
        updateStepUi();
        cardLayout.show(cardPanel, currentStep);
    }

    /**
     * Copies the source choice into currentEditor's properties and places it at dialogLocation
     * with a size of 400 by 300. currentEditor must already be set.
     */
    private void applyTargetSettings() {
        // The conn property is set only for a database source; an XML source leaves it untouched.
        if (dbRadio.isSelected()) {
            currentEditor.setProperty("conn", connectionCombo.getSelectedItem());
        }
        // A dataset source clears the connection. Data items reach the set through a query built
        // from the name passed through SqlText.quote, wrapped as "from s(...)"; other
        // editors name it in rowset.
        if (dataSetRadio.isSelected()) {
            currentEditor.setProperty("conn", "");
            if (currentEditor instanceof DataItem) {
                currentEditor.setProperty("sql", new StringBuffer("from s(")
                        .append(SqlText.quote(dataSetCombo.getSelectedItem().toString())).append(")").toString());
            } else {
                currentEditor.setProperty("rowset", dataSetCombo.getSelectedItem().toString());
            }

        } else {
            // Database and XML sources both take their query from the builder panel text.
            currentEditor.setProperty("sql", sqlBuilderPanel.getText());
        }
        // The size is fixed here; finish recomputes it for TableEditor2 results.
        currentEditor.setBounds(dialogLocation.x, dialogLocation.y, 400, 300);
    }

    /**
     * Advances one step per call. It validates input on the xmlUrl and sql steps, builds the
     * element on compType and calls finish on layout; a failed check returns early and leaves the
     * step unchanged.
     */
    protected void goNext() {
        if (currentStep.equals("dsType")) {
            if (dbRadio.isSelected()) {
                currentStep = "conn";
            } else if (dataSetRadio.isSelected()) {
                currentStep = "compType";
            } else {
                currentStep = "xmlUrl";
            }
        } else if (currentStep.equals("conn") || currentStep.equals("xmlUrl")) {
            if (currentStep.equals("xmlUrl") && context.xmlPanel.getAddressText().length() == 0) {
                JOptionPane.showMessageDialog(this, "请输入XML地址");
                return;
            }
            if (currentStep.equals("conn")) {
                // Remembers the connection for the next run; initComponents reads it back as the
                // default.
                AppSettings.putSetting("guideConn", connectionCombo.getSelectedItem().toString());
            }
            currentStep = "sql";
        }

        else if (currentStep.equals("sql")) {
            // An empty query shows a message and opens the query builder, but the step does not
            // change, so the user has to press Next again.
            if (sqlBuilderPanel.getText().length() == 0) {
                JOptionPane.showMessageDialog(this, "请输入查询SQL");
                openQueryBuilder();
                return;
            }
            currentStep = "compType";

        } else if (currentStep.equals("compType")) {
            currentStep = "layout";
            // The layout card is cleared first so that coming back to compType does not stack a
            // second preview.
            layoutPanel.removeAll();

            // Each type uses a fixed viewer index: 0 list, 3 paged list, 1 group detail, 2 cross
            // tab, 4 table list, 5 group table and 6 cross table. finish refreshes the same index.
            if (listRadio.isSelected()) {
                currentEditor = new TableDataSource(context, document);
                applyTargetSettings();
                context.getViewer(0).setSource(currentEditor);
                layoutPanel.add(context.getViewer(0).getComponent(), BorderLayout.CENTER);
            } else if (pagedListRadio.isSelected()) {
                currentEditor = new GroupShape(context, document);
                applyTargetSettings();
                context.getViewer(3).setSource(currentEditor);
                layoutPanel.add(context.getViewer(3).getComponent(), BorderLayout.CENTER);

            } else if (groupDetailRadio.isSelected()) {
                currentEditor = new GroupRowSource(context, document);
                applyTargetSettings();
                context.getViewer(1).setSource(currentEditor);
                layoutPanel.add(context.getViewer(1).getComponent(), BorderLayout.CENTER);

            } else if (crossTabRadio.isSelected()) {
                currentEditor = new CrossTableView(context, document);
                applyTargetSettings();
                context.getViewer(2).setSource(currentEditor);
                layoutPanel.add(context.getViewer(2).getComponent(), BorderLayout.CENTER);

            } else if (tableListRadio.isSelected()) {
                // The table list uses a 2 by 2 grid whose data cell is row 1, column 0; that cell
                // gets the SQL (a data set's as a data item reads it, see applyTargetSettings),
                // and the connection only for a database source.
                QueryItem qry = new QueryItem(document);
                qry.sizeMode = "autosize";
                qry.setGridSize(2, 2);

                TableEditor2 gp = new TableEditor2(context, qry);
                currentEditor = gp;

                // The selection starts on the data cell at row 1, column 0.
                gp.selectionStart = new Point(1, 0);
                TableCell2 cell = gp.cells[1][0];
                if (dbRadio.isSelected()) {
                    cell.connName = (String) connectionCombo.getSelectedItem();
                }
                cell.sqlText = dataSetRadio.isSelected() ? "from s(" + SqlText.quote(dataSetCombo.getSelectedItem().toString()) + ")"
                        : sqlBuilderPanel.getText();

                applyTargetSettings();
                // Viewer 4 is given a DataItem wrapping the data cell, with rowHolder pointing
                // back at the grid, rather than the grid itself.
                DataItem dataItem = new DataItem(context, cell);
                dataItem.rowHolder = gp;
                context.getViewer(4).setSource(dataItem);
                layoutPanel.add(context.getViewer(4).getComponent(), BorderLayout.CENTER);

            } else if (crossTableRadio.isSelected()) {
                openEditor(6);

            } else if (groupTableRadio.isSelected()) {
                openEditor(5);

            } else if (chartRadio.isSelected()) {
                // A chart has no viewer preview; the layout step shows the property form instead.
                currentEditor = new ChartDocument(context, document);
                applyTargetSettings();
                layoutPanel.add(chartPropertyEditor, BorderLayout.CENTER);
            }
        } else if (currentStep.equals("layout")) {
            finish();
            return;
        }

        updateStepUi();
        cardLayout.show(cardPanel, currentStep);

        // Entering the sql step with empty text opens the query builder right away.
        if (currentStep.equals("sql") && sqlBuilderPanel.getText().length() == 0) {
            openQueryBuilder();
        }
    }

    /**
     * Joins the fixed prefix with the number, so 3 gives the prefix followed by "3".
     */
    private String dataSetName(int num) {
        return new StringBuffer("数据集").append(num).toString();
    }

    /**
     * Builds a 1 by 1 table for viewer type and binds it to a named data set. Unless the source is
     * already a data set, it first registers a new CachedQuery under a name the user confirms.
     */
    private void openEditor(int type) {
        QueryItem qry = new QueryItem(document);
        qry.sizeMode = "autosize";
        qry.setGridSize(1, 1);

        TableEditor2 gp = new TableEditor2(context, qry);
        currentEditor = gp;

        applyTargetSettings();

        String setName = "";
        if (!dataSetRadio.isSelected()) {
            // The proposed name uses the first free index counting from 0; if the names for 0 and
            // 1 are taken, index 2 is offered.
            int idx = 0;
            while (document.rowSetMap.containsKey(dataSetName(idx))) {
                ++idx;
            }

            InputField name = new InputField(dataSetName(idx));
            // The message dialog shows the field as editable content, and the name is read only
            // after the dialog closes.
            JOptionPane.showMessageDialog(context, name, "数据集名称", JOptionPane.INFORMATION_MESSAGE);
            // The prompt repeats until the name is not in rowSetMap, so the new set never replaces
            // an existing entry.
            while (true) {
                if (!document.rowSetMap.containsKey(name.getText())) {
                    break;
                }

                JOptionPane.showMessageDialog(context, name, "数据集已经存在，请重新输入", JOptionPane.INFORMATION_MESSAGE);
            }
            // The CachedQuery stores the chosen name, the currently selected connection and the
            // builder's SQL.
            document.rowSetMap.put(name.getText(), new CachedQuery(document, name.getText(), (String) connectionCombo.getSelectedItem(), sqlBuilderPanel.getText()));
            // Refreshes the data panel's rowset model so the new set appears there.
            context.dataPanel.refreshModel("rowset");
            setName = name.getText();
        } else {
            setName = dataSetCombo.getSelectedItem().toString();
        }

        // The viewer is bound to the grid through the data set name, not through a query string.
        context.getViewer(type).bindSource(gp, setName);
        layoutPanel.add(context.getViewer(type).getComponent(), BorderLayout.CENTER);
    }

    /**
     * Opens a field picker over a database connection or a loaded XML document, and on accept
     * replaces the SQL text. Any exception goes to the error dialog and leaves the text unchanged.
     */
    private void openQueryBuilder() {
        FieldPickerDialog dlg = null;
        DbConnection ds = null;
        try {
            if (dbRadio.isSelected()) {
                String connName = (String) connectionCombo.getSelectedItem();
                // With no connection name, a connection opened by DocEngine without a document
                // is used.
                if (connName != null && connName.length() > 0) {
                    Connection conn = document.getConn(null, connName).getConnection();
                    ds = new DbConnection(conn);
                    dlg = new FieldPickerDialog(ds);
                } else {
                    ds = new DbConnection(new JdbcDataSource(DocEngine.openConnection((XDoc) null)));
                    dlg = new FieldPickerDialog(ds);
                }
            } else {
                // For an XML source the picker has no database; it receives XML data only when the
                // address is non-empty, and otherwise opens empty.
                dlg = new FieldPickerDialog(null);
                if (context.xmlPanel.getAddressText().length() > 0) {
                    Document xmlDoc
                            = DocEngine.loadDocument(DocEngine.openConnection
                            (document), context.xmlPanel.getAddressText());

                    Element rootEle = xmlDoc.getRootElement();

                    // A root named xs:schema or xsd:schema triggers an offer to convert it;
                    // declining passes the schema root to the picker as is.
                    if (rootEle.getQualifiedName().equals("xs:schema")
                            || rootEle.getQualifiedName().equals("xsd:schema")
                    ) {
                        if (JOptionPane.showConfirmDialog
                                (this, "该XML可能是XML Schema，是否转换为普通XML?", "导入", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION
                        ) {
                            SchemaConverter cvt = new SchemaConverter(xmlDoc);
                            rootEle = cvt.convert().getRootElement();
                        }
                    }
                    dlg.setXData(rootEle);
                }
            }
            dlg.setVisible(true);
            if (dlg.accepted) {
                sqlBuilderPanel.setText(dlg.getSql());
            }
        } catch (Exception ee) {
            showError(ee);
        }
    }

    /**
     * Cancels on a click or on the Escape key. Input map 2 is WHEN_IN_FOCUSED_WINDOW, so Escape
     * works anywhere in the dialog, not only when the button has focus.
     */
    protected JButton createCancelButton() {
        JButton button = new JButton("取消", Resource.getIcon("cancel"));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                cancel();
            }
        });

        AbstractAction escAction = new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
                cancel();
            }
        };

        KeyStroke escKey = KeyStroke.getKeyStroke('\u001b');
        InputMap inMap = button.getInputMap(2);
        ActionMap acMap = button.getActionMap();
        if (inMap != null && acMap != null) {
            inMap.put(escKey, "cancel");
            acMap.put("cancel", escAction);
        }
        return button;
    }

    /**
     * Sizes a table result, inserts or pastes the element into the active target, refreshes the
     * matching viewer or copies the chart attributes, then sets confirmed and hides the dialog.
     */
    protected void finish() {
        // The target is whatever editor is active at finish time.
        ContainerItem target = context.getActiveTarget();
        if (currentEditor instanceof TableEditor2) {
            TableEditor2 gp = (TableEditor2) currentEditor;
            // The grid gets one default cell (getPageSize) per row and per column plus a margin on
            // each side, e.g. 2 columns 96 wide with margin 4 give 2*96+8 = 200.
            Dimension pgSz = context.getPageSize();
            currentEditor.setSize(new Dimension(0, 0));
            currentEditor.setSize(new Dimension(gp.columnWidths.length * pgSz.width + context.getMargin() * 2,
                    gp.rowHeights.length * pgSz.height + context.getMargin() * 2));
        }
        // Table results going into a TableEditor2 or DocumentCanvas target are pasted further down
        // instead of being inserted as a shape; everything else goes through insertShape.
        if (!((currentEditor instanceof TableEditor2)
                && ((target instanceof TableEditor2) || (target instanceof DocumentCanvas)))
        ) {
            target.insertShape(currentEditor);
        }

        if (listRadio.isSelected()) {
            context.getViewer(0).refresh();
        } else if (pagedListRadio.isSelected()) {
            context.getViewer(3).refresh();
        } else if (groupDetailRadio.isSelected()) {
            context.getViewer(1).refresh();
        } else if (crossTabRadio.isSelected()) {
            context.getViewer(2).refresh();
        } else if (crossTableRadio.isSelected()) {
            context.getViewer(6).refresh();
        } else if (groupTableRadio.isSelected()) {
            context.getViewer(5).refresh();
        } else if (tableListRadio.isSelected()) {
            context.getViewer(4).refresh();
        } else if (chartRadio.isSelected()) {
            // Chart results take their attributes from the property form instead of a viewer
            // refresh.
            currentEditor.element.setAttMap(chartPropertyEditor.getAttMap());
        }

        if ((currentEditor instanceof TableEditor2) && (target instanceof TableEditor2)) {
            ((TableEditor2) target).pasteTable((TableEditor2) currentEditor);
        } else if ((currentEditor instanceof TableEditor2) && (target instanceof DocumentCanvas)) {
            ((DocumentCanvas) target).pasteTemplate((TableEditor2) currentEditor);
        }
        
        confirmed = true;
        // The address bar goes back to the XML pane on finish as well as on cancel.
        context.xmlPanel.showToolbar();
        setVisible(false);
    }

    /**
     * Reached from the Cancel button, the Escape key and closing the window. currentEditor is
     * never inserted, and the address bar still goes back to the XML pane.
     */
    protected void cancel() {
        confirmed = false;
        context.xmlPanel.showToolbar();
        setVisible(false);
    }

}
