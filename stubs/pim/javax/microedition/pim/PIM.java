/*
 * Stand-in for the phone's PIM API (JSR-75), which MicroEmulator does not provide. The address book
 * it opens is a UTF-8 text file named by the system property "pim.contacts" (see ContactList).
 */
package javax.microedition.pim;

public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;
    public static final int READ_WRITE = 3;

    private static PIM instance;

    public static PIM getInstance() {
        if (instance == null) {
            instance = new PIM() {
            };
        }
        return instance;
    }

    /** Opens the address book; only the contact list in read-only mode exists here. */
    public PIMList openPIMList(int pimListType, int mode) throws PIMException {
        if (pimListType != CONTACT_LIST || mode != READ_ONLY) {
            throw new PIMException("only the contact list, read-only");
        }
        return new ContactList(System.getProperty("pim.contacts"));
    }
}
