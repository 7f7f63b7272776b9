/*
 * Stand-in for JSR-75's ContactList (see PIM). It reads a UTF-8 text file, one contact a line:
 * fields separated by ';', each "name=Given Family", "tel=+4912345", "mobile=...", "email=a@b.c".
 * A missing or unreadable file gives an empty address book.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public class ContactList extends PIMList {
    private final Vector contacts = new Vector();
    private boolean closed;

    ContactList(String path) throws PIMException {
        if (path == null) {
            return;
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.trim().length() > 0) {
                        contacts.addElement(new Contact(line));
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new PIMException("cannot read " + path + ": " + e.getMessage());
        }
    }

    public Enumeration items() throws PIMException {
        if (closed) {
            throw new PIMException("list closed");
        }
        return contacts.elements();
    }

    public void close() throws PIMException {
        closed = true;
    }
}
