/*
 * Manages a document's cover thumbnail: a text field holds the thumbnail as an image string or as
 * document markup, and a preview shows it. Each change is written into the current document's meta
 * map under "thumb". The toolbar can capture the current selection as an image, open the thumbnail
 * in an embedded editor, or clear it. stateChanged, called back by the field, stores any loadable
 * image again in compressed form before saving.
 */
package com.obdatix.doc;

import com.hg.swing.ErrorDialog;
import com.hg.swing.ImagePreview;
import com.hg.swing.Resource;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 缩略图制作组件
 */
public class ThumbnailPanel extends JComponent implements ChangeListener {
	private DocEditor doc;
	private ImagePreview preview;
	private ImageSelectPanel textField;

	/**
	 * 构造函数
	 * 
	 * @param xdoc
	 *            编辑器
	 */
	public ThumbnailPanel(DocEditor xdoc) {
		doc = xdoc;
		setLayout(new BorderLayout());
		preview = new ImagePreview();
		preview.setBorder(BorderFactory.createEtchedBorder());
		add(preview, BorderLayout.CENTER);

		// 工具条
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		tb.setRollover(true);
		tb.setLayout(new BorderLayout());
		add(tb, BorderLayout.NORTH);

		// 右侧按钮
		JToolBar rightBar = new JToolBar();
		rightBar.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		rightBar.setRollover(true);
		rightBar.setFloatable(false);
		JButton button = new JButton(Resource.getIcon("run"));
		button.setToolTipText("生成");
		button.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				captureThumbnail();

			}
		});
		rightBar.add(button);
		button = new JButton(Resource.getIcon("edit"));
		button.setToolTipText("编辑");
		button.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				insertTextShape();
			}
		});
		rightBar.add(button);
		button = new JButton(Resource.getIcon("clear"));
		button.setToolTipText("清除");
		button.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				setText("");
				saveThumbnailMeta();
			}
		});
		rightBar.add(button);
		tb.add(rightBar, BorderLayout.EAST);
		textField = new ImageSelectPanel(doc);
		tb.add(textField, BorderLayout.CENTER);
		// Registers this panel so edits in the field reach stateChanged.
		textField.changeListener = this;
		setPreferredSize(new Dimension(128, 200));
		setMinimumSize(new Dimension(0, 200));
	}

	/** 在编辑器中打开缩略图进行编辑 */
	protected void insertTextShape() {
		EmbedDocShape es = new EmbedDocShape(doc.getCurrentPanel().createDocument());
		es.embeddedDoc = new XDoc();
		String spec = textField.getValue();
		Element2 item = null;
		// A value starting with "<" is parsed as document markup; any other non-empty value
		// becomes an image source, sized once to its natural size and then set back to normal
		// sizing.
		if (spec.startsWith("<")) {
			item = DocLoader.parse(es.embeddedDoc, spec);
		} else if (spec.length() > 0) {
			item = new ImageElement(es.embeddedDoc);
			((ImageElement) item).src = spec;
			item.sizeMode = "autosize";
			item.autoSize();
			item.sizeMode = "normal";
		}
		// Empty input, or markup that yields nothing, gets a default 120x160 cover built from
		// cover.gif, with a title box at (16, 24) and an author box at (16, 116), both 88 wide,
		// holding the {%$m.title%} and {%$m.author%} template texts.
		if (item == null) {
			ImageElement image = new ImageElement(es.embeddedDoc);
			try {
				// If the cover image cannot be read, src stays unset and the rest of the cover is
				// still built.
				image.src = ImageUtil
						.encode(ImageIO.read(XDoc.class
								.getResourceAsStream("cover.gif")));
			} catch (IOException e) {
			}
			image.width = 120;
			image.height = 160;
			image.lineColor = Color.GRAY;

			Element2 textBox = new Element2(es.embeddedDoc);
			textBox.lineWidth = 0;
			textBox.align = "center";
			textBox.x = 16;
			textBox.y = 24;
			textBox.width = 88;
			textBox.height = 56;
			textBox.lineColor = null;
			textBox.sizeMode = "autofont";
			Paragraph2 pg = new Paragraph2(es.embeddedDoc);
			pg.align = "center";
			TextElement text = pg.textRun();
			text.text = "{%$m.title%}";
			text.font = new Font("", Font.BOLD, 20);
			text.fontColor = Color.BLACK;
			text.outlineColor=Color.WHITE;
			text.outline=true;
			textBox.children.add(pg);
			textBox.autoSize();
			image.children.add(textBox);

			Element2 authorBox = new Element2(es.embeddedDoc);
			authorBox.align = "center";
			authorBox.lineWidth = 0;
			authorBox.x = 16;
			authorBox.y = 116;
			authorBox.width = 88;
			authorBox.height = 24;
			authorBox.lineColor = null;
			pg = new Paragraph2(es.embeddedDoc);
			pg.align = "center";
			text = pg.textRun();
			text.font = new Font("", Font.BOLD, 12);
			text.fontColor = Color.BLACK;
			text.outlineColor=Color.WHITE;
			text.outline=true;
			text.text = "{%$m.author%}";
			authorBox.children.add(pg);
			authorBox.autoSize();
			image.children.add(authorBox);
			item = image;
		}
		// The item is placed at the origin of a fresh embedded document, which is handed to the
		// editor under the name $thumb$.
		item.x = 0;
		item.y = 0;
		es.embeddedDoc.shapeList.add(item);
		es.embeddedDoc.url="[缩略图]";
		es.name = "$thumb$";
		doc.editEmbeddedDoc(es.embeddedDoc, es);
	}

	/** 从编辑器内捕获缩略图 */
	protected void captureThumbnail() {
		try {
			// Renders the current selection to an image and shows it; on any failure an error is
			// shown and the meta map is left as it was.
			setText(ImageUtil.encode(DocLoader.toImage(doc.getCurrentPanel().getSelection())));
		} catch (Exception e) {
			ErrorDialog.show(this, e);
			return;
		}
		saveThumbnailMeta();
	}

	/**
	 * 压缩编码图片
	 */
	private String encodeImage(BufferedImage img) {
		// Used only by stateChanged.
		return ImageUtil.encode(ImageUtil.compressImage(img, 1000));
	}

	/**
	 * 保存封面图片到XDoc文件内
	 */
	private void saveThumbnailMeta() {
		// Stores whatever the field holds, so an empty value clears the stored thumbnail.
		doc.getCurrentPanel().createDocument().metaMap.put("thumb", getText());
	}

	/**
	 * 设置图形组件内容
	 * 
	 * @param text
	 *            内容
	 */
	public void setText(String text) {
		// The preview is cleared when the text does not load as an image; the field takes the text
		// either way.
		BufferedImage bm = ImageUtil.loadImage(doc.getCurrentPanel().createDocument(), null,
				text, Color.BLACK, Color.WHITE, false);
		if (bm != null)
			preview.setImage(bm);
		else
			preview.setImage(null);
		textField.setValue(text);
	}

	/**
	 * 获取图片组件内容
	 * 
	 * @return 图片字符串
	 */
	public String getText() {
		return textField.getValue();
	}

	/**
	 * 侦听文本框变化事件
	 * 
	 * @param e
	 *            事件
	 */
	public void stateChanged(ChangeEvent e) {
		try {
			// Here the image loads without a document; the metadata is saved even when loading
			// fails or throws.
			BufferedImage bm = ImageUtil.loadImage(null, null,
					textField.getValue(), Color.BLACK, Color.WHITE, false);
			if (bm != null)
				setText(encodeImage(bm));
			else
				preview.setImage(null);
		} catch (Exception e1) {
			preview.setImage(null);
		}
		saveThumbnailMeta();
	}
}
