/*
 * Runs on its own thread to read the device address book read-only and fold each contact into the
 * owner's contact store. Each PIM contact is converted to a ContactEntry, merged with any matching
 * stored contact, checked against records already collected, and gathered into a list capped at
 * 500. The scan stops early if the owner stops loading. After the scan, the whole list is merged
 * into the store. The busy and loading state is cleared on every path, and the owner is then sent
 * a request carrying the result code.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

final class ContactScanner extends Thread
{

    /**
     * Session whose loading flag gates the scan and which receives the final result request.
     */
    private final CommSession owner;

    ContactScanner(CommSession session)
    {
        owner = session;
    }

    public final void run()
    {
        // Result codes: 1281 out of memory, 1282 error, 1283 cancelled, 1284 merge failed or limit reached
        int res = 0;
        Vector scanned = new Vector();
        ContactList contactList = null;
        // When the owner is not loading, no list is opened and res stays 0, so a success result is
        // still reported below.
        if (CommSession.isLoading(owner))
        {
            try
            {
                contactList = (ContactList)PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
                boolean limitReached = false;
                Enumeration contacts = contactList.items();
                // isLoading is re-checked before each contact, so a cancel takes effect between
                // contacts rather than only at the end.
                while ((contacts.hasMoreElements()) && (CommSession.isLoading(owner)) && (!limitReached))
                {
                    Contact contact = (Contact)contacts.nextElement();
                    ContactEntry record = CommSession.toContactRecord(owner, contact, contactList);
                    ContactEntry merged = null;
                    int matchIndex;
                    // matchIndex is negative when no existing contact matches the record.
                    if ((matchIndex = CommSession.findIndex(owner, ContactEntry.getContacts(), record)) >= 0)
                    {
                        // mergeRecords may return null, which sends control to the unmerged
                        // branches below.
                        merged = CommSession.mergeRecords(owner, ContactEntry.getContact(matchIndex), record);
                    }
                    Object existing;
                    if (merged != null)
                    {
                        // If an equal record is already collected, the object found is appended
                        // instead of the new one.
                        if ((existing = CommSession.lookupRecord(owner, scanned, merged)) != null)
                        {
                            scanned.addElement(existing);
                        }
                        else
                        {
                            scanned.addElement(merged);
                        }
                    }
                    else if ((existing = CommSession.lookupRecord(owner, scanned, record)) != null)
                    {
                        scanned.addElement(existing);
                    }
                    else if (matchIndex < 0)
                    {
                        scanned.addElement(record);
                    }
                    // Stop scanning once 500 records are collected
                    if (scanned.size() >= 500)
                    {
                        limitReached = true;
                    }
                }
                contactList.close();
                // Nulling the reference keeps the finally block from closing the list a second
                // time.
                contactList = null;
                if (CommSession.isLoading(owner))
                {
                    // Only a full scan whose merge succeeds yields 0; a failed merge and a scan
                    // cut off at 500 both yield 1284.
                    if (!CommSession.mergeAll(owner, ContactEntry.getContacts(), scanned, ContactEntry.sortFlags))
                    {
                        res = 1284;
                    }
                    else if (!limitReached)
                    {
                        res = 0;
                    }
                    else
                    {
                        res = 1284;
                    }
                }
                else
                {
                    res = 1283;
                }
            }
            catch (OutOfMemoryError oome)
            {
                res = 1281;
            }
            catch (Exception e)
            {
                res = 1282;
            }
            finally
            {
                // A scan that failed closes the list it opened.
                if (contactList != null)
                {
                    try
                    {
                        contactList.close();
                    }
                    catch (Exception e) { }
                }
            }
        }
        // These steps run after every outcome, including when no scan happened, so the UI is never
        // left busy.
        Util.setBusy(false);
        CommSession.clearLoading(owner, false);
        owner.request(28673, (short)res, res == 0, null);
    }
}
