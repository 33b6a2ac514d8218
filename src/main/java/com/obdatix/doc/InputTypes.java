package com.obdatix.doc;

/**
 * Canvas element of LabelElement, type "textfield".
 */
public class InputTypes extends CanvasElement {
	public InputTypes(DocEditor frame, LabelElement element) {
		super(frame, element);
	}

	public InputTypes(DocEditor frame, XDoc doc) {
		this(frame, new LabelElement(doc));
	}

	protected CanvasElement createCopy() {
		return new InputTypes(frame, (LabelElement) element.clone());
	}

	/** Icon name of an input type (text, textarea, date, button...): the icon is named by the type. */
	public static String iconName(String type) {
		return type == null || type.length() == 0 ? "textfield" : type;
	}

	protected String getTypeName() {
		return "textfield";
	}
}
