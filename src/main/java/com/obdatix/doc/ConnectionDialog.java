/*
 * Lets the user create or edit a database connection in a modal form with fields for name, driver,
 * URL, user and password. A list of DbTypeInfo presets on the left fills those fields when one is
 * selected. showCreate and showEdit set mode to 0 or 1, and confirm uses that mode either to build
 * a new DbConnection into the public connection field or to write the form values back into the
 * existing one. For editing, the caller must assign connection before calling showEdit, because
 * showEdit reads its fields. The Test button opens a throwaway JDBC connection from the current,
 * unsaved form values.
 */
package com.obdatix.doc;

import com.hg.swing.ActionBase;
import com.hg.swing.DbTypeInfo;
import com.hg.swing.FormField;
import com.hg.swing.InputField;
import com.hg.swing.Resource;
import com.talvezo.util.ConnectionFactory;
import com.talvezo.util.DbConnection;
import com.talvezo.util.NumberParser;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

public class ConnectionDialog extends InputDialog {
  /**
   * owner is stored before checkInput runs, because checkInput hands it to
   * CompletionKeyListener.attach for every field.
   */
  public ConnectionDialog(DocEditor owner) {
    this.owner = owner;
    checkInput();
    setModal(true);
  }

  /**
   * Builds the form items, wires completion and the show-password toggle, then lays out the
   * content; all items are added before createTablePanel is called.
   */
  public void checkInput() {
    items.add(new FormField("name", "名称", new InputField()));
    items.add(new FormField("driver", "驱动", new InputField()));
    items.add(new FormField("url", "URL", new InputField()));
    items.add(new FormField("user", "用户", new InputField()));
    items.add(new FormField("password", "密码", new JPasswordField()));
    // Each field component is cast to JTextComponent; this holds for JPasswordField, and it
    // requires InputField to be one as well.
    CompletionKeyListener.attach(owner, (JTextComponent) findItem("name").component);
    CompletionKeyListener.attach(owner, (JTextComponent) findItem("driver").component);
    CompletionKeyListener.attach(owner, (JTextComponent) findItem("url").component);
    CompletionKeyListener.attach(owner, (JTextComponent) findItem("user").component);
    CompletionKeyListener.attach(owner, (JTextComponent) findItem("password").component);
    JCheckBox showPassword = new JCheckBox("显示密码", false);
    // A selected box sets the echo char to (char)0, which Swing treats as showing the text
    // plainly; clearing it restores the default echo char, taken from a fresh JPasswordField.
    showPassword.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          ((JPasswordField) findItem("password").component).setEchoChar(
            ((JCheckBox) e.getSource()).isSelected() ? (char)0 : (new JPasswordField()).getEchoChar());
        }
      });
    items.add(new FormField("showpass", " ", showPassword));

    // The preset list and form fill the centre and the buttons sit along the bottom; the window is
    // sized to 380x220 before it is centred.
    getContentPane().add(createTablePanel(), BorderLayout.CENTER);
    getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
    setSize(380, 220);
    centerOnScreen();
  }

  /**
   * Places the superclass form panel on the right of a split pane, with the preset list in a
   * 120-pixel left pane.
   */
  public JPanel createTablePanel() {
    JSplitPane splitPane = new JSplitPane();
    JPanel panel = super.createTablePanel();
    final JList tableList = new JList();
    tableList.setListData(DbTypeInfo.all());
    tableList.addListSelectionListener(
      new ListSelectionListener(){
        public void valueChanged(ListSelectionEvent e) {
          // The selected value is null when the selection is cleared, and nothing is changed then.
          DbTypeInfo preset = (DbTypeInfo)((JList)e.getSource()).getSelectedValue();
          if(preset == null) return;
          // 仅在创建模式下覆盖名称
          if(mode == 0) {
            setValue("name", preset.name);
          }
          // Unlike the name, the connection details are overwritten in both modes, so choosing a
          // preset while editing replaces the driver, URL, user and password.
          setValue("driver", preset.driver);
          setValue("url", preset.url);
          setValue("user", preset.user);
          setValue("password", preset.password);
        }
      });
    splitPane.setDividerLocation(120);
    splitPane.setLeftComponent(new JScrollPane(tableList));
    splitPane.setRightComponent(panel);

    // Selecting index 0 fires the listener at once, so the form already holds the first preset's
    // values when the dialog is built.
    if(tableList.getModel().getSize() > 0) tableList.setSelectedIndex(0);
    JPanel container = new JPanel(new BorderLayout());
    container.add(splitPane, BorderLayout.CENTER);
    return container;
  }

  /**
   * Holds the result of confirm in create mode; in edit mode it is the object being edited and is
   * changed in place.
   */
  public DbConnection connection;
  private DocEditor owner;

  /**
   * The dialog was made modal in the constructor, so setVisible blocks until the dialog closes,
   * and the caller can then read connection.
   */
  public void showCreate() {
    mode = 0;
    setTitle("创建数据库连接");
    ((InputField)findItem("name").component).setEditable(true);
    setVisible(true);
  }

  /**
   * Returns without closing when checkNotEmpty reports true for the name; super.confirm runs only
   * after connection has been built or updated.
   */
  public void confirm() {
    if(checkNotEmpty("name")) return;
    // For a new connection, pool sizes that cannot be parsed default to 0.
    if (mode == 0)
      connection = new DbConnection(getValue("name"), getValue("driver"), getValue("url"), getValue("user"),
        getValue("password"), NumberParser.parseInt((Object) getValue("minConn"), 0), NumberParser.parseInt((Object) getValue("maxConn"), 0));
    else {
      // Edits mutate the existing DbConnection, so every holder of that reference sees the new
      // values.
      connection.name = getValue("name");
      connection.driver = getValue("driver");
      connection.url = getValue("url");
      connection.user = getValue("user");
      connection.password = getValue("password");
      // Pool sizes keep their current values when the value cannot be parsed as an int.
      connection.minConn = NumberParser.parseInt((Object) getValue("minConn"), connection.minConn);
      connection.maxConn = NumberParser.parseInt((Object) getValue("maxConn"), connection.maxConn);
    }
    super.confirm();
  }

  /**
   * Copies the connection into the form, with the pool sizes written as decimal strings;
   * connection must be non-null.
   */
  public void showEdit() {
    mode = 1;
    setTitle("编辑连接");
    setValue("name", connection.name);
    setValue("driver", connection.driver);
    setValue("url", connection.url);
    setValue("user", connection.user);
    setValue("password", connection.password);
    setValue("minConn", String.valueOf(connection.minConn));
    setValue("maxConn", String.valueOf(connection.maxConn));
    setVisible(true);
  }

  /**
   * Inserts the Test button at index 0 so it comes before the buttons from the superclass panel.
   */
  protected JPanel createButtonPanel() {
    JPanel panel = super.createButtonPanel();
    JButton btnTest = new JButton("测试", Resource.getIcon("connection"));
    btnTest.addActionListener(new ActionBase(this) {
      public void actionPerformed(ActionEvent e) {
        testConnection();
      }
    });
    panel.add(btnTest, 0);
    return panel;
  }

  /**
   * Tests only the values currently typed in the form, not the stored connection. A success shows
   * a message and any exception goes to showError. The finally block closes the connection and
   * ignores any exception thrown while closing.
   */
  protected void testConnection() {
    Connection conn = null;
    try {
      conn = ConnectionFactory.open(getValue("driver"), getValue("url"), getValue("user"), getValue("password"));
      JOptionPane.showMessageDialog(this, "连接成功");
    } catch (Exception ex) {
      showError(ex);
    } finally {
      try {
        conn.close();
      } catch (Exception ignored) {
      }
    }
  }
}
