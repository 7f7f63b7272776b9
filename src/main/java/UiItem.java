/*
 * Represents one element of a menu-driven screen as a tagged record, where kind selects which
 * fields are used and each static factory fills those fields. Text, alt text and text-field labels
 * are split into lines through MenuScreen.wrapText with the shared wrapFont and wrapWidth. Screens
 * and lists get empty subItems and commands vectors to hold their children.
 */
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class UiItem {
	public String label;
	public String text;
	public Image image;
	public String[] lines;
	public int alignment = 0;
	public int position = 0;
	public Vector subItems; //sub-menu for the command (may be null)
	public Vector commands; //list of commands for submenu
	public boolean wrapped;
	// 1 menu, 2/3/4 commands, 100 text, 101 image, 102 image with alt text, 103 text field, 104 choice
	public int kind = 0;
	/**
	 * Shared by every item; set before calling newImage with wrap true, newTextField or wrap with
	 * a String, since those wrap with these values.
	 */
	public static  Object[] wrapFont;
	public static  int wrapWidth;
	public ChoiceGroup choiceGroup;
	public TextField textField;
	public CommandListener commandListener;
	// The saved selection of a screen and its flag bits (1 letter search, 2 wrapped entries), named
	// as in UiElement.
	public int savedSelection;
	public int flags;

	public final static UiItem newScreen(String label) {
		UiItem item = new UiItem();
		item.label = label;
		item.kind = 1;
		item.subItems = new Vector();
		item.commands = new Vector();
		return item;
	}

	public final static UiItem newImage( String alt, Image image, boolean wrap ) {
		UiItem item = new UiItem();
		item.kind = 102;
		item.wrapped = wrap;
		item.image = image;
		// When wrapping, the alt text is kept only as lines and text stays null; otherwise it is
		// kept whole in text.
		if ( wrap ) {
			Vector wrappedLines = MenuScreen.wrapText( alt , wrapFont, wrapWidth );
			item.lines = new String[ wrappedLines.size() ];
			wrappedLines.copyInto( item.lines );
		} else {
			item.text = alt;
		}
		return item;
	}
	public final static UiItem newList(String label, int type) {
		UiItem item = new UiItem();
		item.label = label;
		item.subItems = new Vector();
		item.commands = new Vector();
		// List type 1 becomes kind 2, type 2 becomes kind 4 and type 3 becomes kind 3; any other
		// type leaves kind 0.
		switch (type) {
			case 1:
				item.kind = 2;
				break;
			case 2:
				item.kind = 4;
				break;
			case 3:
				item.kind = 3;
				break;
			default:
				break;
		}
		return item;
	}



	public final static UiItem newChoice( String label ,int type ) {
		UiItem item = new UiItem();
		item.kind = 104;
		item.choiceGroup = new ChoiceGroup(label,type);
		return item;
	}

	public final static UiItem newTextField( String label , String text , int maxSize , int constraints)
	{
		UiItem item=new UiItem();
		item.kind=103;
		item.textField=new TextField(label,text,maxSize,constraints );
		// The label is read back from the created TextField and wrapped into lines, so the item
		// can draw it over several rows.
		Vector wrappedLines=MenuScreen.wrapText(item.textField.getLabel(),wrapFont,wrapWidth);
		item.lines=new String[wrappedLines.size()];
		wrappedLines.copyInto(item.lines);
		return item;
	}

	public final static UiItem wrap(Object source) {
		UiItem item = new UiItem();

		// An existing UiItem is returned as is, and the fresh item is dropped; any source of
		// another type yields an empty item of kind 0.
		if (source instanceof UiItem) {
			item = (UiItem) source;
		} else if (source instanceof String) {
			item.kind = 100;
			Vector wrappedLines = MenuScreen.wrapText((String) source,wrapFont,wrapWidth );
			item.lines = new String[wrappedLines.size()];
			wrappedLines.copyInto(item.lines);
		} else if (source instanceof Image) {
			item.kind = 101;
			item.image = (Image) source;
		} else if (source instanceof ChoiceGroup) {
			item.kind = 104;
			item.choiceGroup=(ChoiceGroup) source;
		}
		
		return item;
	}
}
