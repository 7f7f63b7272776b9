import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMList;

final class ContactScanner extends Thread
{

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
        // If loading is already off, nothing is scanned, res stays 0 and success is dispatched.
        if (CommSession.isLoading(owner))
        {
            try
            {
                PIM pim;
                contactList = (ContactList)(pim = PIM.getInstance()).openPIMList(1, 1);
                boolean flag = false;
                Enumeration contacts = ((PIMList)contactList).items();
                // Loading is rechecked for each contact, so clearing it stops the scan early.
                while ((contacts.hasMoreElements()) && (CommSession.isLoading(owner)) && (!flag))
                {
                    Object contact = contacts.nextElement();
                    Object record = CommSession.toContactRecord(owner, (Contact)contact, contactList);
                    Object merged = null;
                    int i;
                    // i is negative when no existing contact matches the record.
                    if ((i = CommSession.findIndex(owner, ContactEntry.getContacts(), (ContactEntry)record)) >= 0)
                    {
                        merged = CommSession.mergeRecords(owner, ContactEntry.getContact(i), (ContactEntry)record);
                    }
                    Object existing;
                    if (merged != null)
                    {
                        // An equal record already in scanned is added again instead of the merged
                        // one.
                        if ((existing = CommSession.lookupRecord(owner, scanned, (ContactEntry)merged)) != null)
                        {
                            scanned.addElement(existing);
                        }
                        else
                        {
                            scanned.addElement(merged);
                        }
                    }
                    else if ((existing = CommSession.lookupRecord(owner, scanned, (ContactEntry)record)) != null)
                    {
                        scanned.addElement(existing);
                    }
                    else if (i < 0)
                    {
                        scanned.addElement(record);
                    }
                    // Stop scanning once 500 records are collected
                    if (scanned.size() >= 500)
                    {
                        flag = true;
                    }
                }
                ((PIMList)contactList).close();
                contactList = null;
                // A cancellation during the scan yields 1283 and skips the merge.
                if (CommSession.isLoading(owner))
                {
                    if (!CommSession.mergeAll(owner, ContactEntry.getContacts(), scanned, ContactEntry.sortFlags))
                    {
                        res = 1284;
                    }
                    else if (!flag)
                    {
                        res = 0;
                    }
                    else
                    {
                        // Hitting the 500 cap reports 1284 even when the merge succeeded.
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
                        ((PIMList)contactList).close();
                    }
                    catch (Exception e) { }
                }
            }
        }
        // Busy and loading are cleared on every path, including errors, before dispatch.
        Util.setBusy(false);
        CommSession.clearLoading(owner, false);
        boolean flag1 = res == 0;
        owner.request(28673, (short)res, flag1, null);
    }
}
