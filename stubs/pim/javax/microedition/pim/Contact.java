/*
 * Stand-in for JSR-75's Contact (see PIM and ContactList): one line of the address-book file.
 */
package javax.microedition.pim;

import java.util.Vector;

/**
 * In this stub Contact is a class filled from one text line, unlike JSR-75, where it is an
 * interface extending PIMItem and its items come from the implementation's lists.
 */
public class Contact {
    public static final int EMAIL = 103;
    public static final int FORMATTED_NAME = 105;
    public static final int TEL = 115;
    public static final int ATTR_HOME = 8;
    public static final int ATTR_MOBILE = 16;
    public static final int ATTR_WORK = 512;

    private final Vector fields = new Vector();
    private final Vector values = new Vector();
    private final Vector attributes = new Vector();

    Contact(String line) {
        int start = 0;
        while (start <= line.length()) {
            int end = line.indexOf(';', start);
            if (end < 0) {
                end = line.length();
            }
            String part = line.substring(start, end).trim();
            int eq = part.indexOf('=');
            if (eq > 0) {
                String key = part.substring(0, eq).trim().toLowerCase();
                String value = part.substring(eq + 1).trim();
                if (key.equals("name")) {
                    add(FORMATTED_NAME, value, 0);
                } else if (key.equals("email")) {
                    add(EMAIL, value, 0);
                } else if (key.equals("mobile")) {
                    add(TEL, value, ATTR_MOBILE);
                } else if (key.equals("work")) {
                    add(TEL, value, ATTR_WORK);
                } else if (key.equals("tel") || key.equals("home")) {
                    add(TEL, value, ATTR_HOME);
                }
            }
            start = end + 1;
        }
    }

    private void add(int field, String value, int attr) {
        fields.addElement(new Integer(field));
        values.addElement(value);
        attributes.addElement(new Integer(attr));
    }

    private int position(int field, int index) {
        for (int i = 0, n = 0; i < fields.size(); i++) {
            if (((Integer) fields.elementAt(i)).intValue() == field && n++ == index) {
                return i;
            }
        }
        throw new IndexOutOfBoundsException("no value " + index + " of field " + field);
    }

    public int countValues(int field) {
        int n = 0;
        for (int i = 0; i < fields.size(); i++) {
            if (((Integer) fields.elementAt(i)).intValue() == field) {
                n++;
            }
        }
        return n;
    }

    public String getString(int field, int index) {
        return (String) values.elementAt(position(field, index));
    }

    public int getAttributes(int field, int index) {
        return ((Integer) attributes.elementAt(position(field, index))).intValue();
    }
}
