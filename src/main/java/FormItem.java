/**
 * Holds the data for one form element, including its label, text or choice lines, icons, LCDUI
 * widgets, listener, nested items and commands. createFromText builds a type 102 item, and
 * createFromChoices builds a type 106 item with four choices. setPosition places the item once
 * around a centre point. Wrapping uses the static fontSpecs and wrapWidth, which must be set
 * before multiple-choice text items are built.
 */
public final class FormItem
{
    public int type;
    public String label;
    public int visibleRows;
    public int maxRows;
    public String text;
    public javax.microedition.lcdui.Image icon;
    public javax.microedition.lcdui.Image secondIcon;
    public boolean multipleChoice;
    public String[] choices;
    public javax.microedition.lcdui.ChoiceGroup choiceGroup;
    public javax.microedition.lcdui.TextField textField;
    public int id;
    public int flags;
    public int x;
    public int y;
    public javax.microedition.lcdui.CommandListener commandListener;
    public java.util.Vector items;
    public java.util.Vector commands;

    public static Object[] fontSpecs;
    public static int wrapWidth;

    public FormItem()
    {
        type = 0;
        id = 0;
        flags = 0;
        // The value -1 marks an item that has not been positioned yet, which setPosition relies
        // on.
        x = -1;
        y = -1;
    }

    public static FormItem createFromText(String text, javax.microedition.lcdui.Image icon, boolean multipleChoice)
    {
        FormItem item = new FormItem();
        item.type = 102;
        item.multipleChoice = multipleChoice;
        item.icon = icon;

        if (multipleChoice)
        {
            // The text is split into wrapped lines, and each line becomes one choice entry.
            java.util.Vector lines = UiCanvas.wrapText(text, fontSpecs, wrapWidth, false);
            item.choices = new String[lines.size()];
            lines.copyInto(item.choices);
        }
        else
        {
            item.text = text;
        }

        return item;
    }

    public static FormItem createFromChoices(javax.microedition.lcdui.Image icon, javax.microedition.lcdui.Image secondIcon,
        String choice1, String choice2, String choice3, String choice4)
    {
        FormItem item = new FormItem();
        item.icon = icon;
        item.secondIcon = secondIcon;
        item.type = 106;
        item.choices = new String[4];
        item.choices[0] = choice1;
        item.choices[1] = choice2;
        item.choices[2] = choice3;
        item.choices[3] = choice4;
        return item;
    }

    // Only computed once; later calls keep the first position.
    public final void setPosition(int width, int centerX, int centerY)
    {
        if (x == -1)
        {
            // Width 40 with centre (100, 60) gives offsets 10 and 6, so x = 100 - 30 = 70 and y =
            // 60 - 26 = 34; width is used on both axes.
            int offsetX = centerX / 10;
            int offsetY = centerY / 10;
            x = (centerX - (width / 2 + offsetX));
            y = (centerY - (width / 2 + offsetY));
        }
    }
}
