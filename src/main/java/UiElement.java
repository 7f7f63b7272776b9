/*
 * Describes one item of a custom-drawn interface as a plain mutable record. Static factories pick
 * a numeric type code and fill only the fields that type reads. Text is split into display lines
 * by MenuCanvas.wrapText, using the shared static wrapFont and wrapWidth, so those two must be set
 * before any factory that wraps text. wrap() turns raw objects into elements, so callers can hand
 * over strings, images or choice groups directly.
 */
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class UiElement {
   public int backdropX;
   public boolean wrapped;
   public int backdropY;
   public TextField textField;
   public int flags;
   public String[] lines;
   public Vector items;
   public String title;
   public Image image;
   public int minLines;
   public String text;
   public Vector commands;
   public ChoiceGroup choiceGroup;
   public int savedSelection;
   public CommandListener listener;
   public int type;
   public int maxLines;
   /**
    * wrapFont and wrapWidth are shared by every element and read only at creation, so changing
    * them later does not re-wrap existing elements.
    */
   public static Object[] wrapFont;
   public static int wrapWidth;

   public UiElement() {
      this.type = 0;
      this.savedSelection = 0;
      this.flags = 0;
      // The value -1 tells layoutBackdrop that no position has been computed yet.
      this.backdropX = -1;
      this.backdropY = -1;
   }

   /**
    * The first call fixes the position and later calls are ignored, even with a new size. For
    * example, size 20, width 240 and height 320 give margins of 24 and 32, so backdropX = 240 -
    * (10 + 24) = 206 and backdropY = 320 - (10 + 32) = 278.
    */
   public final void layoutBackdrop(int size, int width, int height) {
      // Only computed once; -1 marks an unset position
      if (this.backdropX == -1) {
         int marginX = width / 10;
         int marginY = height / 10;
         this.backdropX = width - (size / 2 + marginX);
         this.backdropY = height - (size / 2 + marginY);
      }

   }

   public static final UiElement createScreen(String title) {
      UiElement element;
      (element = new UiElement()).title = title;
      element.type = 1;
      element.commands = new Vector();
      element.items = new Vector();
      return element;
   }

   public static final UiElement createImageText(String text, Image image, boolean wrapped) {
      UiElement element;
      (element = new UiElement()).type = 102;
      element.wrapped = wrapped;
      element.image = image;
      // A wrapped element keeps only lines and leaves text null, while an unwrapped one does the
      // reverse, so readers must check wrapped.
      if (wrapped) {
         Vector wrappedLines = MenuCanvas.wrapText(text, wrapFont, wrapWidth, false);
         element.lines = new String[wrappedLines.size()];
         wrappedLines.copyInto(element.lines);
      } else {
         element.text = text;
      }

      return element;
   }

   public static final UiElement createList(String title, int listType) {
      UiElement element;
      (element = new UiElement()).title = title;
      element.commands = new Vector();
      element.items = new Vector();
      // listType 1 maps to type 2, 2 maps to 4 and 3 maps to 3. Any other value keeps the default
      // type 0 but still has empty command and item vectors.
      switch(listType) {
      case 1:
         element.type = 2;
         return element;
      case 2:
         element.type = 4;
         return element;
      case 3:
         element.type = 3;
         return element;
      default:
         return element;
      }
   }

   public static final UiElement createChoice(String label, int choiceType) {
      UiElement element;
      (element = new UiElement()).type = 104;
      element.choiceGroup = new ChoiceGroup(label, choiceType);
      return element;
   }

   public static final UiElement createTextField(String label, String text, int maxSize, int constraints) {
      UiElement element;
      (element = new UiElement()).type = 103;
      element.textField = new TextField(label, text, maxSize, constraints);
      // The lines hold the wrapped label, not the field's text, and they are computed once here.
      Vector wrappedLines = MenuCanvas.wrapText(element.textField.getLabel(), wrapFont, wrapWidth, false);
      element.lines = new String[wrappedLines.size()];
      wrappedLines.copyInto(element.lines);
      return element;
   }

   public static final UiElement wrap(Object source) {
      // An existing element is returned as the same instance, not a copy.
      if (source instanceof UiElement) {
         return (UiElement)source;
      } else {
         UiElement element = new UiElement();
         if (source instanceof String) {
            element.type = 100;
            // This path passes true as the last wrapText argument, while createImageText and
            // createTextField pass false.
            Vector wrappedLines = MenuCanvas.wrapText((String)source, wrapFont, wrapWidth, true);
            element.lines = new String[wrappedLines.size()];
            wrappedLines.copyInto(element.lines);
            return element;
         } else {
            if (source instanceof Image) {
               element.type = 101;
               element.image = (Image)source;
            } else if (source instanceof ChoiceGroup) {
               element.type = 104;
               element.choiceGroup = (ChoiceGroup)source;
            }

            // An object of any other class yields a bare element of type 0 with no content.
            return element;
         }
      }
   }

   public static final UiElement createImageWithLabels(Image image, String label0, String label1, String label2, String label3) {
      UiElement element;
      (element = new UiElement()).image = image;
      element.type = 106;
      // The array always has exactly four slots, and null labels are stored as given.
      element.lines = new String[4];
      element.lines[0] = label0;
      element.lines[1] = label1;
      element.lines[2] = label2;
      element.lines[3] = label3;
      return element;
   }
}
