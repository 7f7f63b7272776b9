/*
 * Routes each UI command to the logic for the screen it belongs to in a MIDP messenger.
 * handleEvent works out the owning screen and runs the main-screen block. It then passes the
 * command and screen id through a fixed chain of private handlers, and each of them tests for the
 * screen ids it knows. The dispatcher keeps almost no data of its own. Selections, list indexes,
 * pending jobs and recipient tables live on the MessengerMidlet object. The screen stack and item
 * lists are driven through the UiCanvas, screens are filled by the InfoScreenBuilder, and strings,
 * flags, accounts and network requests go through the CommSession. A typical branch builds a
 * screen, pushes it, and starts a model request behind a wait screen. Several branches rewrite the
 * local command value, so later checks in the same call see a different command.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;

public final class CommandDispatcher
{
    /**
     * Screen stack and item access: topId names the screen an event belongs to, and selectedIndex,
     * getFieldText and getBoxText read what the user picked or typed. handleEvent only copes with
     * this being null while choosing the screen id.
     */
    UiCanvas input;
    /**
     * Fills a screen's title, items and commands before it is pushed. fixedTypes and shownPost are
     * read back from it by the own-details and post handlers.
     */
    InfoScreenBuilder view;
    /**
     * Source of localized strings by number, stored flags and settings, accounts, folders, message
     * and news lists, and the request methods that the branches start behind wait screens.
     */
    CommSession model;
    /**
     * Shared application object that owns the selection state (contactIndex, recipients,
     * currentMessage and the rest) and the screen helpers that the private wrappers at the end of
     * the class forward to.
     */
    private MessengerMidlet state;
    /**
     * Text of the last search started from screen -32714; the same text is turned into the query
     * row stored in currentFolder.
     */
    private String query;

    /**
     * Keeps the midlet as the shared state. input, view and model are not set here and stay null
     * until they are assigned, so events that reach the handlers before then would find them
     * unset.
     */
    public CommandDispatcher(MessengerMidlet midlet)
    {
        state = midlet;
    }

    /**
     * Entry point for UI commands. The main-screen block runs first, then the menu, entry,
     * confirm, flagged, form, group and dialog handlers in a fixed order, with a few
     * screen-specific blocks in between. screenId is read once at the start, so a screen pushed by
     * an earlier block is not the screen that later blocks test in the same call. A handler that
     * changes shared state (contactIndex, recipients, the stack) does so before the later handlers
     * run.
     */
    public final void handleEvent(int command, int id)
    {
        int screenId;

        // Before the canvas exists the caller's id is the owning screen; once it exists the top of
        // the stack wins and the id argument is not used.
        if (input == null) screenId = id;
        else screenId = input.topId();

        // Commands for the main screen
        if (screenId == -32758)
        {
            // -53 and -128 both mean "select the highlighted row". The row is matched against row
            // ranges that the main screen recorded on state when it was built (idxNew, idxTopFirst
            // to idxTopLast, idxInbox and so on), so those fields must match the rows currently
            // shown.
            if (command == -53 || command == -128)
            {
                int index = input.selectedIndex(-32758);

                // The rows are tested in this order, and the first match wins. Ranges that do not
                // exist on the current screen are expected to hold bounds that no row reaches.
                if (index == state.idxNew)
                {
                    view.buildContactList();
                    showScreen(-32756);
                }
                else if (index >= state.idxTopFirst &&
                         index <= state.idxTopLast)
                {
                    // The false form of getTopEntries is used here for reading. The true form is
                    // called after contacts change, with its result not kept.
                    Vector filtered = model.getTopEntries(false);

                    // -1 is used for the back-item
                    state.contactIndex = index - 1;

                    // The filtered list is indexed by row minus one. For example, row 3 reads
                    // filtered element 2; contactIndex is then replaced by that contact's place in
                    // the complete list.
                    ContactEntry cont = (ContactEntry) filtered.elementAt(state.contactIndex);

                    // Index in the complete contact list
                    state.contactIndex = ContactEntry.getContacts().indexOf(cont);

                    // usingFiltered lets the back handler on the contact screen put the selection
                    // back on the top section rather than on the full list row.
                    state.usingFiltered = true;

                    view.buildContact(cont);

                    showScreen(-32754);
                }
                else if (index == state.idxInbox)
                {
                    view.buildFolders();
                    showScreen(-32723);

                    // The folder screen is pushed first and the folder load is started afterwards,
                    // and only when model.folders is still empty. A second visit with folders
                    // cached just shows them.
                    if (model.folders.size() == 0)
                    {
                        model.loadFolders();
                    }
                }
                else if (index == state.idxNews)
                {
                    // News needs at least one posting account counted by countPostAccounts(true).
                    // Without one, the account list -32670 opens with an info alert so the user
                    // can add one.
                    if (model.countPostAccounts(true) >= 1)
                    {
                        view.buildTimeline(model.newsLayout == 1);
                        showScreen(-32672);

                        state.loadNews();
                    }
                    else
                    {
                        view.buildAccountList();
                        showScreen(-32670);

                        showAlert(model.getString(79),
                            model.getString(402), AlertType.INFO);
                    }
                }
                else if (index >= state.idxInboxFirst &&
                         index <= state.idxInboxLast)
                {
                    // Inbox rows on the main screen belong to the first folder, so currentFolder
                    // is pointed at folder 0 for the reader and any later action on the message.
                    state.currentFolder = (String[]) model.folders.elementAt(0);
                    // messageIndex is the offset into the inbox rows. For example, idxInboxFirst 5
                    // and row 7 give message 2.
                    state.messageIndex = index - state.idxInboxFirst;

                    // The reader is only built when that message is already in inboxItems; screen
                    // -32722 is pushed in both cases.
                    if (model.inboxItems != null &&
                        model.inboxItems.size() > state.messageIndex)
                    {
                        // The waiting flag on the canvas is cleared before the reader is built
                        // from a loaded message.
                        input.waiting = false;
                        view.buildReader((Object[]) model.inboxItems.elementAt(state.messageIndex));
                    }
                    showScreen(-32722);
                }
                else if (index >= state.idxNewsFirst &&
                         index <= state.idxNewsLast)
                {
                    // News rows map straight into newsItems by their offset from idxNewsFirst; the
                    // post screen -32671 is then shown with that entry.
                    Object[] page = (Object[]) model.newsItems.elementAt(
                                        index - state.idxNewsFirst);
                    view.buildPost(page);
                    showScreen(-32671);
                }
                else if (index == state.idxExit)
                {
                    // The row recorded as idxExit opens the credit menu -32710, the same screen
                    // that command -115 opens from any screen further down.
                    view.buildCreditMenu();
                    showScreen(-32710);
                }
                else if (index == state.idxSettings)
                {
                    view.buildSettings();
                    showScreen(-32702);
                }
            }

            // -58 does nothing while isBusy reports a blocked state. Otherwise pendingDelete is
            // cleared before the wait screen is pushed and endCallSetup runs.
            if (command == -58 && !isBusy())
            {
                state.pendingDelete = false;
                view.buildWaitScreen(model.getString(278), 257);
                showScreen(-32684);

                model.endCallSetup();
            }

            // -91 starts a message with no contact chosen. phoneIndex and contactIndex are set to
            // -1 so no earlier selection carries over, and composeScreen records the screen to
            // come back to after sending.
            if (command == -91)
            {
                state.phoneIndex = -1;
                state.contactIndex = -1;
                state.composeScreen = input.topId();

                view.buildChannels(-32721, true,
                                   false, false);
                showScreen(-32721);
            }

            // The compose-or-account choice runs between pause and resume on the canvas, so both
            // screen changes are made inside one pair.
            if (command == -70)
            {
                input.pause();

                if (model.countPostAccounts(true) >= 1)
                {
                    state.composeScreen = input.topId();
                    view.buildPostEntry();
                    showScreen(-32674);
                }
                else
                {
                    view.buildAccountList();
                    showScreen(-32670);

                    showAlert(model.getString(79),
                        model.getString(402), AlertType.INFO);
                }

                input.resume();
            }

            // The refresh request 1048 with true is also sent from the folder list and the notice
            // list; the wait screen is tagged 1026 in each of them.
            if (command == -68 && !isBusy())
            {
                view.buildWaitScreen(model.getString(278), 1026);
                showScreen(-32684);
                model.request(1048, (short) 0, true, null);
            }

            // -50 and -49 switch the session online and offline from the main screen, with no busy
            // check.
            if (command == -50)
            {
                model.goOnline();
            }

            // Change theme
            if (command == -49)
            {
                model.goOffline();
            }
        }

        // Menu handling runs after the main-screen block for any screen; it tests the screen id
        // itself.
        handleMenuEvent(command, screenId);

        // listCode and formCode are screen ids held on state rather than fixed values, so they are
        // compared first in this else-if chain.
        if (screenId == state.listCode)
        {
            if (command == -125)
            {
                model.connect(0);
            }
        }
        else if (screenId == state.formCode)
        {
            // Disconnecting also clears flag 129 and saves with code 1, the code used after
            // settings changes.
            if (command == -127)
            {
                model.disconnect();
                model.setFlag(129, false);
                save(1);
            }
        }
        else if (screenId == -32767)
        {
            if (command == -125)
            {
                // Only codes longer than three characters are sent, and the field is read again
                // for the register call. Shorter input raises an alert and leaves the screen as it
                // is.
                String code = input.getFieldText(-32655);

                if (code.length() > 3)
                {
                    view.buildWaitScreen(model.getString(278), 1284);
                    input.pushScreen(-32684);
                    model.register(input.getFieldText(-32655), "");
                }
                else
                {
                    showAlert(model.getString(348),
                        model.getString(453), AlertType.INFO);
                }
            }
        }
        else if (screenId == -32766)
        {
            if (command == -120)
            {
                view.buildWaitScreen(model.getString(278), 1285);
                input.pushScreen(-32684);
                model.requestCode();
            }
            if (command == -119)
            {
                input.popScreens(1);
            }
        }
        else if (screenId == -32765)
        {
            if (command == -125)
            {
                // Screen -32764 is filled directly on the canvas with a title, one text item and
                // the commands -120 and -119, which the -32764 block below handles.
                view.canvas.setScreenTitle(-32764, view.session.getString(2));
                view.canvas.appendItem(-32764, view.session.getString(296));
                view.canvas.attachCommand(-32764, -120);
                view.canvas.attachCommand(-32764, -119);
                input.pushScreen(-32764);
            }
        }
        else if (screenId == -32764)
        {
            // On -32764, -119 cancels the account behind a wait screen tagged 1286, and -120 opens
            // the code entry -32763.
            if (command == -119)
            {
                view.buildWaitScreen(model.getString(278), 1286);
                input.pushScreen(-32684);
                model.cancelAccount();
            }
            if (command == -120)
            {
                view.buildCodeEntry();
                input.pushScreen(-32763);
            }
        }
        else if (screenId == -32768)
        {
            // -120 on screen -32768 accepts the terms; no screen change is made here.
            if (command == -120)
            {
                model.acceptTerms();
            }
        }
        else if (screenId == -32763 && command == -127)
        {
            String pin;

            // Pad the code with leading zeros up to four digits
            for (pin = input.getFieldText(-32651); pin.length() > 0 && pin.length() < 4; pin = "0" + pin) { }

            // The padding loop stops at four characters, or at once on empty input, so an empty
            // entry stays empty and fails this test. For example, "7" becomes "0007" and passes;
            // entries longer than four pass unchanged.
            if (pin.length() >= 4)
            {
                view.buildWaitScreen(model.getString(278), 1287);
                input.pushScreen(-32684);
                model.verifyPin(pin);
            }
            else
            {
                showAlert(model.getString(348),
                    model.getString(268), AlertType.INFO);
            }
        }

        // Screens -32761, -32760 and -32759 follow one pattern. Their flag is cleared on any
        // event, the accept call runs only when the command equals the stored command id and that
        // id is not 127, and the state is saved with code 1 in either case.
        if (screenId == -32761)
        {
            model.setFlag(512, false);
            if (state.noticeCommand != 127 && command == state.noticeCommand)
            {
                view.buildWaitScreen(model.getString(278), 0);
                input.pushScreen(-32684);
                model.acceptNotice();
            }
            save(1);
        }

        if (screenId == -32760)
        {
            model.setFlag(1024, false);
            if (state.updateCommand != 127 && command == state.updateCommand)
            {
                view.buildWaitScreen(model.getString(278), 0);
                input.pushScreen(-32684);
                model.acceptUpdate();
            }
            save(1);
        }

        if (screenId == -32759)
        {
            model.setFlag(65537, false);
            // The invite is answered with the code chosen on list -32621 when inviteCodes exists,
            // and with -1 otherwise.
            if (state.inviteCommand != 127 && command == state.inviteCommand)
            {
                view.buildWaitScreen(model.getString(278), 0);
                input.pushScreen(-32684);
                model.answerInvite(model.inviteId, model.inviteCodes != null
                    ? model.inviteCodes[input.selectedIndex(-32621)] : (byte) -1);
            }
            save(1);
        }

        // -118 cancels the session's current request whatever screen is on top.
        if (command == -118)
        {
            model.cancelRequest();
        }

        // Most of the following handlers act only on their own screen ids; handleDialogEvent also
        // handles help, popup, credits, close and exit commands on any screen.
        handleEntryEvent(command, screenId);
        handleConfirmEvent(command, screenId);
        handleFlaggedEvent(command, screenId);

        // Handling callback for wait dialog
        if (screenId == -32711)
        {
            // The contact and channel handlers store pendingIndex, pendingType and pendingFlag
            // before they show dialog -32711; -125 there starts the parked message with those
            // values.
            if (command == -125)
                state.composeMessage(state.pendingIndex, (byte) state.pendingType, state.pendingFlag);
        }

        handleFormEvent(command, screenId);
        handleGroupEvent(command, screenId);
        handleDialogEvent(command, screenId);
    }

    /**
     * Handles the recipient dropdown -32733 and the screens it opens: the field choice -32728, the
     * name search -32732 and the forms that add a number, an email address or a Twitter name.
     * Choices are kept in state.recipients. Typed addresses are keyed by a prefix plus the text,
     * and contacts by an Integer of their id. The dropdown row is redrawn with -124 when chosen
     * and -126 when not.
     */
    private void handleMenuEvent(int command, int id)
    {
        // Handle Dropdown menu events

        if (id == -32733)
        {
            if (command == -53 || command == -128)
            {
                // The dropdown is laid out as option rows, then typed addresses, then contacts;
                // the two branches below split on the first boundary.
                int index = input.selectedIndex(-32733);

                if (index < state.recipientHeaderCount)
                {
                    // Option rows come first in the dropdown. Each option that is turned off
                    // lowers the index of itself and of the options after it. An absent option
                    // then ends up at -1, or at the same index as the option before it, and since
                    // the earlier test below wins, it can never be picked. Example: bits 4 and
                    // 0x10 set, 8 clear gives numberRow 0, emailRow 0 (hidden behind numberRow)
                    // and twitterRow 1.
                    int numberRow = 0;
                    int emailRow = 1;
                    int twitterRow = 2;

                    // Check if these options are available

                    if ((state.recipientFilter & 4) == 0)
                    {
                        numberRow--;
                        emailRow--;
                        twitterRow--;
                    }
                    if ((state.recipientFilter & 8) == 0)
                    {
                        emailRow--;
                        twitterRow--;
                    }

                    if ((state.recipientFilter & 0x10) == 0)
                    {
                        twitterRow--;
                    }

                    if (index == numberRow)
                    {
                        view.buildAddNumber();
                        showScreen(-32731);
                    }
                    else if (index == emailRow)
                    {
                        view.buildAddEmail();
                        showScreen(-32730);
                    }
                    else if (index == twitterRow)
                    {
                        view.buildAddTwitter();
                        showScreen(-32729);
                    }
                }
                else
                {
                    // Dropdown rows are laid out as recipientHeaderCount option rows, then the
                    // recipientAddresses, then the recipientContacts. Example: 2 option rows, 3
                    // extra addresses and row 6 give simpleIndex 4. That is past the 3 extras, so
                    // it becomes contact 1, drawn at row 2 + 3 + 1 = 6.
                    int firstRow = state.recipientHeaderCount;

                    int simpleIndex = index - state.recipientHeaderCount;

                    // Index lies in the simple range
                    if (simpleIndex < state.recipientAddresses.size())
                    {
                        // The key uses the prefix the address was added with. The tests run
                        // number, mail, Twitter in turn, so if several prefixed keys exist the
                        // last match wins; with none the bare address is the key.
                        String addr = (String) state.recipientAddresses.elementAt(simpleIndex);
                        String prefix = "";
                        if (state.recipients.containsKey("_NUM_" + addr))
                            prefix = "_NUM_";
                        if (state.recipients.containsKey("_MAIL_" + addr))
                            prefix = "_MAIL_";
                        if (state.recipients.containsKey("_TWITT_" + addr))
                            prefix = "_TWITT_";

                        // Hashtable.contains looks at values, not keys. A chosen address is stored
                        // with itself as value and an unchosen one with its prefix as value, so
                        // each tap flips the value while the key stays. For example, "_NUM_123"
                        // mapped to "123" is chosen; the next tap stores "_NUM_" and clears the
                        // mark.
                        boolean isAdd = !state.recipients.contains(addr);
                        state.recipients.put(prefix + addr, (isAdd) ? addr : prefix);
                        int addFlag = (isAdd) ? -124 : -126;

                        // Update the check marks
                        input.replaceItem(-32733, firstRow + simpleIndex, addr, addFlag);
                    }
                    else
                    {
                        // The remainder past the typed addresses indexes recipientContacts.
                        simpleIndex -= state.recipientAddresses.size();

                        // firstRow now points at the first contact row, so firstRow + simpleIndex
                        // is this contact's row in the dropdown.
                        firstRow += state.recipientAddresses.size();

                        ContactEntry cont = (ContactEntry) state.recipientContacts.elementAt(simpleIndex);

                        // A contact with one usable field or none is toggled in place; one with
                        // more opens the field choice screen so the user can tick which fields to
                        // use.
                        Vector possibleVals = state.selectableFields(cont);

                        Integer key = new Integer(cont.getId());

                        if (possibleVals.size() <= 1)
                        {
                            // With option bit 0x100 the picker takes one recipient: the table is
                            // cleared, this contact stored with its fields, and the results shown
                            // straight away without further toggling.
                            if ((state.recipientOptions & 0x100) != 0)
                            {
                                state.recipients.clear();
                                state.recipients.put(key, possibleVals);
                                state.showSearchResults();
                                return;
                            }

                            // If the contact is already in the list, remove the entry
                            boolean alreadyInList = state.recipients.containsKey(key);
                            // A contact with no usable field can still be chosen; it then gets a
                            // label without a value in brackets.
                            boolean hasField = (possibleVals.size() > 0);

                            if (!alreadyInList)
                            {
                                state.recipients.put(key, possibleVals);
                                String label;
                                if (hasField)
                                {
                                    // The label shows the first usable field's value after
                                    // resolving a linked reference, such as "Name (value)", so the
                                    // user sees which address will be used.
                                    byte[][] firstField = (byte[][]) possibleVals.elementAt(0);
                                    label = cont.getDisplayName() + " " + "(" +
                                        MessengerMidlet.fieldValue(ContactEntry.resolveReference(firstField)) + ")";
                                }
                                else
                                {
                                    label = cont.getDisplayName();
                                }

                                // Update the check marks
                                input.replaceItem(-32733, firstRow + simpleIndex, label, -124);
                                return;
                            }

                            // A second tap on a chosen contact removes it from the table and
                            // redraws the plain name with the unchosen mark.
                            state.recipients.remove(key);
                            input.replaceItem(-32733, firstRow + simpleIndex, cont.getDisplayName(), -126);
                        }
                        else
                        {
                            // Go to the contacts field list
                            Vector checked;
                            // Fields chosen earlier are handed to the choice screen so it can open
                            // with them ticked; a contact not yet in the table starts with an
                            // empty set.
                            if (state.recipients.containsKey(key))
                            {
                                checked = (Vector) state.recipients.get(key);
                            }
                            else
                            {
                                checked = new Vector();
                            }
                            view.buildFieldChoice(cont, possibleVals, checked);
                            showScreen(-32728);
                        }
                    }
                }
            }
            else if (command == -127 || command == -125 || command == -60
                    || command == -67 || command == -90)
            {
                // -67 switches recipientMode to 4 before finishing; the other finishing commands
                // keep the current mode.
                if (command == -67)
                {
                    state.recipientMode = 4;
                }

                // With option bit 4 the picker is only left when hasMatches is true; otherwise an
                // alert is shown and the dropdown stays open.
                if ((state.recipientOptions & 4) == 4)
                {
                    if (state.hasMatches())
                        state.showSearchResults();
                    else
                        showAlert(model.getString(348),
                            model.getString(368), AlertType.INFO);
                }
                else state.showSearchResults();
            }
            else if (command == -124 || command == -101)
            {
                // -124 and -101 leave the picker through onDialogClosed, which gets the command to
                // tell them apart.
                state.onDialogClosed(command);
            }
            else if (command == -102)
            {
                // Start manually entering multiparty messaging info
                String title = model.getString(258);
                model.getString(189);
                view.buildNameSearch(title, "");
                showScreen(-32732);
            }
        }
        else if (id == -32728)
        {
            // Confirming the field choice pops it first, so the dropdown row read next is still
            // the contact row that opened it.
            if (command == -127)
            {
                input.popScreens(1);

                // Get index of contact
                int index = input.selectedIndex(-32733) - state.recipientHeaderCount
                    - state.recipientAddresses.size();

                // The row minus the option rows and the typed addresses gives the index into
                // recipientContacts, the reverse of the row worked out when drawing.
                ContactEntry cont = (ContactEntry) state.recipientContacts.elementAt(index);

                Integer key = new Integer(cont.getId());

                Vector possibleVals = state.selectableFields(cont);
                Vector checked = new Vector();

                boolean anyChecked = false;

                // The checkbox array is sized from the choice screen and read by position into
                // possibleVals. The screen must list the same fields, in the same order, that
                // selectableFields returns.
                boolean checks[] = new boolean[input.itemCount(-32728)];

                input.getSelectedFlags(-32728, checks);

                for (int k = 0; k < checks.length; k++)
                {
                    // Only add if something is checked
                    if (checks[k])
                    {
                        anyChecked = anyChecked || checks[k] || anyChecked;

                        checked.addElement(possibleVals.elementAt(k));
                    }
                }

                int addFlag;

                // With no box ticked the contact leaves the table; otherwise the ticked fields
                // replace whatever set it had before.
                if (!anyChecked)
                {
                    state.recipients.remove(key);
                    addFlag = -126;
                }
                else
                {
                    state.recipients.put(key, checked);
                    addFlag = -124;
                }

                // The row is redrawn with the plain display name, unlike the single-field path
                // above, which adds the field value in brackets.
                input.replaceItem(-32733,
                    index + state.recipientHeaderCount + state.recipientAddresses.size(), cont.getDisplayName(),
                    addFlag);
            }
            else if (command == -101)
            {
                // -101 on the field choice asks prompt 20, whose yes answer pops one screen and
                // drops the unsaved ticks.
                showPrompt(20);
            }
        }
        else if (id == -32732)
        {
            if (command == -102)
            {
                // findContacts returns positions in the list being searched: recipientContacts
                // while a picker mode is set, the complete contact list when recipientMode is 0.
                // The same choice is made for items below.
                state.matchIndexes = state.findContacts(input.getBoxText(id));

                // We should have at least one entry
                if (state.matchIndexes != null && state.matchIndexes.size() > 0)
                {
                    Vector items;
                    if (state.recipientMode != 0)
                    {
                        items = state.recipientContacts;
                    }
                    else
                    {
                        items = ContactEntry.getContacts();
                    }

                    Vector contacts = new Vector();

                    for (int i = 0; i < state.matchIndexes.size(); i++)
                    {
                        // Each match is turned from a position into its contact so the match
                        // screen can show names.
                        contacts.addElement(items.elementAt(((Integer) state.matchIndexes.elementAt(i)).intValue()));
                    }

                    // Display a list of matches to choose from
                    view.buildMatches(contacts);
                    // The match list -32757 is handled in handleEntryEvent, which selects the
                    // matching row on the list that started the search and pops both search
                    // screens.
                    showScreen(-32757);
                }
                else
                {
                    showAlert(model.getString(348),
                        model.getString(157), AlertType.INFO);
                }
            }
        }
        // Add a number to the dropdown menu
        else if (id == -32731)
        {
            if (command == -127)
            {
                String newData = input.getFieldText(-32661);

                // An empty number raises an alert and keeps the form open for another try.
                if (newData.length() <= 0)
                {
                    showAlert(model.getString(348),
                        model.getString(232), AlertType.INFO);
                }
                else
                {
                    input.popScreens(1);
                    // A new entry goes into the first row after the options, and
                    // insertElementAt(0) keeps recipientAddresses in the same order as those rows.
                    int newIndex = state.recipientHeaderCount;

                    // The new address is inserted as the first row after the options, already
                    // marked and selected.
                    input.insertItem(-32733, newIndex, newData, -124);
                    input.selectIndex(-32733, newIndex, true);

                    state.recipientAddresses.insertElementAt(newData, 0);

                    // The entry is stored as chosen, with a prefixed key and the bare text as
                    // value, the form the toggle code above expects.
                    state.recipients.put("_NUM_" + newData, newData);
                }
            }
        }
        // Add an email address to the dropdown menu
        else if (id == -32730)
        {
            if (command == -127)
            {
                String newData = input.getFieldText(-32654);

                if (newData.length() <= 0)
                {
                    showAlert(model.getString(348),
                        model.getString(326), AlertType.INFO);
                }
                else
                {
                    input.popScreens(1);

                    int newIndex = state.recipientHeaderCount;

                    input.insertItem(-32733, newIndex, newData, -124);
                    input.selectIndex(-32733, newIndex, true);

                    state.recipients.put("_MAIL_" + newData, newData);
                    state.recipientAddresses.insertElementAt(newData, 0);
                }
            }
        }
        // Add a Twitter name to the dropdown menu
        else if (id == -32729)
        {
            if (command == -127)
            {
                String newData = input.getFieldText(-32639);

                // Unlike the number and email forms, an empty Twitter name raises no alert; the
                // form just stays open.
                if (newData.length() > 0)
                {
                    input.popScreens(1);

                    int newIndex = state.recipientHeaderCount;

                    input.insertItem(-32733, newIndex, newData, -124);
                    input.selectIndex(-32733, newIndex, true);

                    state.recipients.put("_TWITT_" + newData, newData);
                    state.recipientAddresses.insertElementAt(newData, 0);
                }
            }
        }
    }

    /**
     * Handles the contact screens: the contact list -32756, one contact -32754, the field editor
     * -32739, name entry -32751, remote number entry -32680, the own-contact screens and the
     * pickers reached from them. Contacts are addressed by state.contactIndex into
     * ContactEntry.getContacts(). A contact's row on the list is that index plus
     * state.countItems(), the number of rows above the contacts.
     */
    private void handleEntryEvent(int command, int id)
    {
        if (id == -32756)
        {
            // The first headerCount rows are actions: rows 0 to 2 are dial, recipient picker and
            // compose, and row count - 1 creates a contact.
            int count = state.headerCount;

            int index = input.selectedIndex(-32756);

            // For example, headerCount 4 with 2 top entries makes countItems 6. Row 7 gives
            // contact 1, while row 5 gives -1 and is then mapped through the top list at position
            // 5 - 4 = 1.
            state.contactIndex = index - state.countItems();

            state.usingFiltered = false;

            // Rows from headerCount up to countItems() belong to the top entries. They are
            // mapped back to an index in the full contact list, and usingFiltered records that
            // they came from that section.
            if (state.contactIndex < 0 && index >= count)
            {
                Vector filtered = model.getTopEntries(false);

                // We want the index in the complete contact list
                state.contactIndex = ContactEntry.getContacts().indexOf(filtered.elementAt(index - count));
                state.usingFiltered = true;
            }

            if (command == -53 || command == -128)
            {
                // A new contact is refused once the list holds 500 contacts; an alert explains it
                // instead.
                if (index == (count - 1))
                {
                    if (ContactEntry.getContacts().size() < 500)
                    {
                        state.contactIndex = -1;

                        view.buildNameEntry(model.getString(110), "", true);

                        showScreen(-32751);
                    }
                    else
                    {
                        showAlert(model.getString(348),
                            model.getString(282), AlertType.INFO);
                    }
                }
                else if (index == 0 && !isBusy())
                {
                    view.buildDialEntry();
                    showScreen(-32678);
                }
                else if (index == 1 && !isBusy())
                {
                    view.buildRecipientPicker(model.getString(470), (byte) 1, 4, 22);
                    showScreen(-32733);
                }
                else if (index == 2 && !isBusy())
                {
                    state.composeScreen = input.topId();

                    view.buildChannels(-32721, true, false, false);
                    showScreen(-32721);
                }
                else if (state.contactIndex >= 0)
                {
                    ContactEntry cont = ContactEntry.getContact(state.contactIndex);

                    view.buildContact(cont);
                    showScreen(-32754);
                }
            }

            if (command == -102)
            {
                // Start manually entering multiparty messaging info
                String title = model.getString(258);
                model.getString(189);
                view.buildNameSearch(title, "");
                showScreen(-32732);
            }

            // -93 opens the overview screen -32736 from the contact list.
            if (command == -93)
            {
                view.buildOverview();
                showScreen(-32736);
            }

            // -73 and -104 need a contact row; header rows leave contactIndex negative and raise
            // an alert.
            if (command == -73)
            {
                if (state.contactIndex >= 0)
                {
                    view.buildRecipientPicker(model.getString(129), (byte) 10, 1, 266);
                    showScreen(-32733);
                }
                else
                {
                    showAlert(model.getString(348),
                        model.getString(415), AlertType.INFO);
                }
            }

            if (command == -104)
            {
                // Prompt 23's yes answer removes the contact, in the same branch as prompt 2 in
                // the dialog handler.
                if (state.contactIndex >= 0)
                    showPrompt(23);
                else
                {
                    showAlert(model.getString(348),
                        model.getString(415), AlertType.INFO);
                }
            }
        }
        else if (id == -32754)
        {
            // This screen always reads the contact at contactIndex, so that index must point at
            // the contact on show.
            ContactEntry cont = ContactEntry.getContact(state.contactIndex);

            cont.getFieldsByCategory((byte) 4, true);

            // The first limit rows are contact actions and the rows after them are fields, so
            // option is the field index. For example, limit 2 and row 5 give field 3; action rows
            // give a negative option.
            int limit = MessengerMidlet.actionCount(cont);
            int rawIndex = input.selectedIndex(-32754);
            int option = rawIndex - limit;

            // The per-kind indexes are cleared for each event on this screen and set again only
            // when a field of that kind is chosen.
            state.phoneIndex = -1;
            state.emailIndex = -1;
            state.twitterIndex = -1;

            if (command == -53 || command == -128)
            {
                if (rawIndex >= 0 && rawIndex < limit)
                {
                    if (!isBusy())
                    {
                        boolean callOption = false;
                        boolean emailOption = false;

                        // Action row 0 sends the contact to self; row 1 goes through the same
                        // checks as a category 5 field. Other action rows do nothing here.
                        if (rawIndex == 0)
                        {
                            callOption = true;
                        }
                        else if (rawIndex == 1)
                        {
                            emailOption = true;
                        }

                        if (callOption)
                        {
                            state.sendContact(cont, "self", false, true);
                        }
                        else if (emailOption)
                        {
                            // When posting is possible and callMode is 0, the job is not started
                            // here. The pending values are stored first, and the -32711 wait
                            // dialog later starts it through composeMessage with them.
                            boolean canPost = model.hasFlag(2097153)
                                && (model.hasAccount(4, true) || model.hasAccount(2, true));

                            // The dialog -32711 starts the parked job; pendingFlag is true here
                            // and false on the field path below, which is the only difference
                            // between the two.
                            if (canPost && model.callMode == 0)
                            {
                                // Start the job when the dialog disappears
                                state.pendingType = 5;
                                state.pendingIndex = 3;
                                state.pendingFlag = true;
                                state.composeScreen = input.topId();

                                view.buildMailSenderChoice();
                                showScreen(-32711);
                            }
                            else if (!model.hasFlag(2097153) && !model.hasAccount(4, true) && !model.hasAccount(2, true))
                            {
                                // With no flag 2097153 and no account of kind 4 or 2, the account
                                // kinds screen opens with an alert. When an account exists but
                                // posting is off or callMode is not 0, the message is composed at
                                // once.
                                view.buildAccountKinds(true);
                                showScreen(-32669);

                                showAlert(model.getString(458),
                                    model.getString(158), AlertType.INFO);
                            }
                            else
                            {
                                state.composeScreen = input.topId();
                                state.composeMessage(3, (byte) 5, state.toGroup);
                            }
                        }
                    }
                }
                else if (option >= 0)
                {
                    Vector fields = cont.getFields(true);

                    // currentEntry keeps the field as stored, which may be a link; selectedField
                    // is the resolved target, and its type decides the action.
                    state.currentEntry = (byte[][]) fields.elementAt(option);
                    state.currentFieldType = ContactEntry.getFieldType(state.currentEntry[1][0]);

                    byte[][] selectedField = ContactEntry.resolveReference(state.currentEntry);
                    Object[] fieldAttributes = ContactEntry.getFieldType(selectedField[1][0]);

                    // In the type attributes, byte 1 is the category and byte 0 the type id.
                    // Category 4 and 5 fields and type 31 fields have actions here, and other
                    // fields fall through to editing.
                    byte representativeType = ((byte[]) fieldAttributes[4])[1];
                    byte typeId = ((byte[]) fieldAttributes[4])[0];

                    if (representativeType == 4)
                    {
                        // phoneIndex is the field's place among the contact's category 4 fields,
                        // which the remote-number send and the -57 command on -32680 read back.
                        state.phoneIndex = cont.getFieldsByCategory((byte) 4, true).indexOf(selectedField);

                        if (!isBusy())
                        {
                            String[] parts = ContactEntry.getPhoneParts(selectedField);
                            // When bit value 2 is set in the mode byte of parts[2], the contact is
                            // sent to self straight away; otherwise the channel choice -32726
                            // opens for this address.
                            byte mode = (byte) parts[2].charAt(0);

                            if ((mode & 2) != 0)
                            {
                                state.sendContact(cont, "self", false, false);
                            }
                            else
                            {
                                // Show option
                                state.toGroup = false;
                                state.composeScreen = input.topId();

                                // The channel choice has an extra row 0 for sending the contact,
                                // which the -32721 form does not have.
                                view.buildChannels(-32726, false, false, true);
                                showScreen(-32726);
                            }
                        }
                    }
                    else if (representativeType == 5)
                    {
                        // emailIndex is the field's place among the contact's category 5 fields;
                        // the rest of the branch repeats the checks of action row 1.
                        state.emailIndex = cont.getFieldsByCategory((byte) 5, true).indexOf(selectedField);

                        if (!isBusy())
                        {
                            boolean canPost = model.hasFlag(2097153)
                                && (model.hasAccount(4, true) || model.hasAccount(2, true));

                            if (canPost && model.callMode == 0)
                            {
                                // Start the job when the dialog disappears
                                state.pendingType = 5;
                                state.pendingIndex = 3;
                                state.pendingFlag = false;
                                state.composeScreen = input.topId();

                                view.buildMailSenderChoice();
                                showScreen(-32711);
                            }
                            else if (!model.hasFlag(2097153) && !model.hasAccount(4, true) && !model.hasAccount(2, true))
                            {
                                view.buildAccountKinds(true);
                                showScreen(-32669);

                                showAlert(model.getString(458),
                                    model.getString(158), AlertType.INFO);
                            }
                            else
                            {
                                state.composeScreen = input.topId();
                                state.composeMessage(3, (byte) 5, state.toGroup);
                            }
                        }
                    }
                    else if (typeId == 31)
                    {
                        // twitterIndex is the field's place among type 31 fields. Without a kind
                        // 16 account, the account list opens with an alert instead of composing.
                        state.twitterIndex = cont.getFieldsOfType((byte) 31, true).indexOf(selectedField);

                        if (!model.hasAccount(16, true))
                        {
                            view.buildAccountList();
                            showScreen(-32670);

                            showAlert(model.getString(79),
                                model.getString(402), AlertType.INFO);
                        }
                        else
                        {
                            state.composeScreen = input.topId();
                            state.composeMessage(3, (byte) 3, state.toGroup);
                        }
                    }
                    else
                    {
                        // Any other field is opened for editing
                        command = -110;
                    }
                }
            }

            if (command == -59 && !isBusy())
            {
                byte adrType = -1;

                // Get the Address type
                if (option >= 0)
                {
                    Vector fields = cont.getFields(true);

                    state.currentEntry = (byte[][]) fields.elementAt(option);
                    state.currentFieldType = ContactEntry.getFieldType(state.currentEntry[1][0]);

                    Object[] fieldAttributes = ContactEntry.getFieldType(
                        ContactEntry.resolveReference(state.currentEntry)[1][0]);

                    adrType = ((byte[]) fieldAttributes[4])[1];
                }

                // -59 needs a category 4 field chosen, or a group contact; anything else raises an
                // alert.
                if (adrType != 4 && !cont.isGroup())
                {
                    showAlert(model.getString(348),
                        model.getString(447), AlertType.INFO);
                }
                else if (!model.askForNumber && model.remoteNumber.length() > 3)
                {
                    // A stored remote number longer than three characters is used straight away
                    // unless askForNumber is set; otherwise number entry -32680 opens. For a group
                    // with no category 4 field chosen, the last argument is true.
                    state.sendContact(cont, model.remoteNumber, false,
                        cont.isGroup() && adrType != 4);
                }
                else
                {
                    view.buildRemoteNumberEntry();
                    showScreen(-32680);
                }
            }

            // Add field
            if (command == -111)
            {
                // The variant picker -32746 is removed before a new field picker is pushed.
                // currentEntry and currentFieldType are cleared so the later steps see no field
                // being edited.
                input.removeScreen(-32746);

                // Remove old data
                state.currentEntry = null;
                state.currentFieldType = null;

                view.buildFieldPicker(cont, false);

                showScreen(-32747);
            }

            // Edit the selected field
            if (command == -110)
            {
                // Reached by -110 itself or by an ordinary field row, which rewrote the command
                // above; option is that field's index.
                state.currentEntry = cont.getField(true, option);
                state.currentFieldType = ContactEntry.getFieldType(state.currentEntry[1][0]);

                view.buildFieldEditor(state.currentFieldType, state.currentEntry, false);

                showScreen(-32739);
            }

            // Remove the selected field
            if (command == -104)
            {
                state.currentEntry = cont.getField(true, option);

                byte representationType = state.currentEntry[1][0];

                state.currentFieldType = ContactEntry.getFieldType(representationType);

                // Type 11 is the name type, the one the name resorting below tests for. It is not
                // removed as a field; prompt 2 asks instead, and its yes removes the whole
                // contact.
                if (representationType == 11)
                    showPrompt(2);
                else
                {
                    // Other fields are removed and saved with code 3, then the contact screen is
                    // refilled, actions first and fields after, with row 0 selected.
                    cont.removeField(state.currentEntry, true, true);

                    save(3);
                    input.pause();

                    Vector fields = cont.getFields(true);

                    input.clearItems(-32754);

                    state.addContactActions(-32754, cont);

                    state.showNumbers(-32754, fields, cont.isGroup(), false, false);

                    input.selectIndex(-32754, 0, true);

                    input.resume();
                }
            }

            // Back clicked
            if (command == -124 && !input.isFree(-32756))
            {
                // On leaving, the contact list selection is put back on this contact: on its
                // top-section row when the contact was opened from there and is still a top entry,
                // otherwise on its full-list row.
                if (state.contactIndex >= 0)
                {
                    int reselected = 0;

                    // See if we're using filtering and if the contact is in the filter
                    Vector filtered;
                    if (state.usingFiltered && (filtered = model.getTopEntries(false)).contains(cont))
                    {
                        reselected = 1;
                        // The top-section row is countItems minus the top size plus the place in
                        // the top list. For example, countItems 6, 2 top entries and place 1 give
                        // row 5.
                        input.selectIndex(-32756, state.countItems() - filtered.size() + filtered.indexOf(cont), true);
                    }

                    if (reselected == 0)
                    {
                        // The full-list row is contactIndex + countItems, the inverse of the
                        // mapping used when the list is clicked.
                        input.selectIndex(-32756, state.contactIndex + state.countItems(), true);
                    }
                }

                // Store the selected position in the contact
                int selectedRow = input.selectedIndex(-32754);

                byte[][] rowField;

                // The selected row on the contact screen is kept in a type 28 field. It is written
                // only when it differs from the stored value, and the field is created if missing.
                if ((rowField = cont.getFirstField((byte) 28, false)) != null)
                {
                    if (selectedRow != ContactEntry.decodeInt(rowField[2]))
                    {
                        cont.setFieldValue(rowField, ContactEntry.encodeInt(selectedRow, 1), true);
                    }
                }
                else
                {
                    cont.addField(cont.createField((byte) 28, ContactEntry.encodeInt(selectedRow, 1)), true);
                }

                state.phoneIndex = -1;
                state.emailIndex = -1;
            }

            // -57 gathers addresses: every category 4 field of a group, or for a single contact
            // the chosen field when it resolves to category 4.
            if (command == -57 && !isBusy())
            {
                Vector possibleNumbers = new Vector();

                if (cont.isGroup())
                {
                    possibleNumbers = cont.getFieldsByCategory((byte) 4, true);
                }
                else
                {
                    byte[][] field;

                    if (option >= 0 &&
                        ((byte[]) ContactEntry.getFieldType(
                            (field = ContactEntry.resolveReference(
                                (byte[][]) cont.getFields(true).elementAt(option)))[1][0])[4])[1] == 4)
                    {
                        possibleNumbers.addElement(field);
                    }
                }

                if (possibleNumbers.size() > 0)
                {
                    // Vector to hold the addresses
                    Vector texts = new Vector();

                    // The loop runs from the last entry down, so texts holds the addresses in
                    // reverse order of the contact's fields.
                    for (int i = possibleNumbers.size(); i-- > 0; )
                    {
                        texts.addElement(ContactEntry.getPhoneParts(
                            ContactEntry.resolveReference((byte[][]) possibleNumbers.elementAt(i)))[0]);
                    }

                    view.buildWaitScreen(model.getString(278), 260);
                    showScreen(-32684);

                    // The first argument is "self" unless a remote number is stored and
                    // askForNumber is off.
                    String caller = "self";

                    if (!model.askForNumber && model.remoteNumber.length() != 0)
                        caller = model.remoteNumber;

                    model.sendMessage(caller, texts);
                }
                else
                {
                    showAlert(model.getString(348),
                        model.getString(447), AlertType.INFO);
                }
            }

            if (command == -95 && !isBusy() && option >= 0)
            {
                // field starts as the stored entry at option, which may be a link to another
                // contact's field.
                byte[][] field = (byte[][]) cont.getFields(true).elementAt(option);

                byte nType = ((byte[]) ContactEntry.getFieldType(field[1][0])[4])[1];

                ContactEntry owner = cont;

                // Linked field: use the owning contact and its target field
                if (nType == 9)
                {
                    owner = ContactEntry.getContactById(ContactEntry.getReferencedContactId(field));
                    field = ContactEntry.resolveReference(field);
                    nType = ((byte[]) ContactEntry.getFieldType(field[1][0])[4])[1];
                }

                Vector numbers = new Vector();
                Vector names = new Vector();

                // Category 4 takes the first phone part as the number, category 5 the decoded
                // value; other categories leave numbers empty and end in an alert.
                switch (nType)
                {
                case 4:
                    {
                        String[] addrValues = ContactEntry.getPhoneParts(field);

                        numbers.addElement(addrValues[0]);

                        // Calling an address rewrites it with the current time as its last value.
                        // addrValues[3] and addrValues[2] go in as the third and fourth arguments,
                        // the order encodeFieldEntry takes them in, as in the invite dialog step.
                        owner.setFieldValue(field, ContactEntry.encodePhone(
                                            addrValues[0],
                                            addrValues[1],
                                            (byte) addrValues[3].charAt(0),
                                            (byte) addrValues[2].charAt(0),
                                            String.valueOf(System.currentTimeMillis())
                                            ), true);
                        break;
                    }

                case 5:
                    numbers.addElement(ContactEntry.decodeString(field[2]));
                    break;

                default:
                    break;
                }

                // One number and the owner's display name are passed to model.call with kind 1
                // behind a wait screen tagged 1543.
                if (numbers.size() > 0)
                {
                    // Add the name of the contact
                    names.addElement(owner.getDisplayName());

                    view.buildWaitScreen(model.getString(278), 1543);
                    showScreen(-32684);

                    model.call(numbers, names, (byte) 1);
                }
                else
                {
                    showAlert(model.getString(348),
                        model.getString(270), AlertType.INFO);
                }
            }

            // -72 and -71 replace each other on the contact screen. -72 resets the contact's call
            // counters, and -71 gives it a type 25 position field.
            if (command == -72)
            {
                input.attachCommand(-32754, -71);
                input.removeCommandFrom(-32754, -72);

                // After the counters change, the lists and the commands of screen -32758 are
                // refreshed and the contacts saved with code 3.
                ContactEntry.resetCallCounters(cont);

                state.rebuildList(true);

                state.refreshCommands(-32758);

                save(3);
            }

            if (command == -71)
            {
                input.attachCommand(-32754, -72);
                input.removeCommandFrom(-32754, -71);

                Vector top = model.getTopEntries(false);

                // position is one more than the first top entry's sort key divided by ten, or 1
                // with no top entries. For example, sort key 47 gives 1 + 4 = 5.
                int position = 1;

                if (top.size() > 0)
                {
                    position = 1 + CommSession.sortKey(
                                    (ContactEntry) model.getTopEntries(false).elementAt(0)) / 10;
                }

                byte[][] positionField;

                // The position goes into an existing type 25 field when there is one; otherwise a
                // new record is added with it.
                if ((positionField = cont.getFirstField((byte) 25, false)) == null)
                {
                    cont.addField(ContactEntry.createRecord((byte) 0, (byte) 25,
                        ContactEntry.encodeInt(position, 2)), true);
                }
                else
                {
                    cont.setFieldValue(positionField,
                        ContactEntry.encodeInt(position, 2), true);
                }

                state.rebuildList(true);

                state.refreshCommands(-32758);
                save(3);
            }
        }
        else if (id == -32739)
        {
            if (command == -105)
            {
                ContactEntry cont;

                // While a contact is being created it lives only in selectedContact and is not yet
                // in the contact list.
                if (state.registering)
                    cont = state.selectedContact;
                else
                    cont = ContactEntry.getContact(state.contactIndex);

                byte[][] editField;

                // Byte 1 of the type attributes, the category, is handed to validateField for the
                // checks on the entered value.
                byte fieldType = ((byte[]) state.currentFieldType[4])[1];

                // A failed check falls to the alert at the end of this block and leaves the editor
                // open.
                if (state.validateField(cont, fieldType))
                {
                    // buildRecord returns null when the value could not be stored. The alert is
                    // shown and every state flag, including registering, is left as it was.
                    if ((editField = state.buildRecord(cont)) == null)
                    {
                        showAlert(model.getString(421),
                            model.getString(480), AlertType.ERROR);

                        return;
                    }

                    // For an existing contact the contact screen is refilled and scrolled to the
                    // edited field. A contact being created has no such screen yet.
                    if (!state.registering)
                    {
                        input.pause();

                        Vector fields = cont.getFields(true);

                        input.clearItems(-32754);

                        state.addContactActions(-32754, cont);

                        state.showNumbers(-32754, fields,
                               cont.isGroup(), false, false);

                        // Scroll to the edited field
                        input.selectIndex(-32754, fields.indexOf(editField), true);

                        // The second field list -32744 is refilled in the same way when it exists,
                        // shown with both extra display options set.
                        if (!input.isFree(-32744))
                        {
                            Vector secondFields = cont.getFields(true);

                            input.clearItems(-32744);

                            state.showNumbers(-32744, secondFields,
                                   cont.isGroup(), true, true);

                            input.selectIndex(-32744, secondFields.indexOf(editField), true);
                        }

                        input.resume();
                    }

                    // Byte 0 of the attributes is the type id; type 11 changes the display name,
                    // so the title and the sort order are updated.
                    byte typeId = ((byte[]) state.currentFieldType[4])[0];

                    // The name changed, so resort the contact list
                    if (typeId == 11)
                    {
                        input.setScreenTitle(-32754, cont.getDisplayName());

                        // setSortFlags is called with its current value before the list is
                        // rebuilt. contactIndex is looked up again because the new name can move
                        // the contact.
                        ContactEntry.setSortFlags(ContactEntry.sortFlags);

                        save(3);
                        state.rebuildList(false);
                        state.contactIndex = ContactEntry.getContacts().indexOf(cont);
                    }

                    if (state.registering)
                    {
                        // A new contact is inserted and saved only after its first field has been
                        // stored. It is then opened, and registering is cleared.
                        ContactEntry.addContact(state.selectedContact, true);
                        ContactEntry.markFieldsChanged(state.selectedContact);

                        state.contactIndex = ContactEntry.getContacts().indexOf(cont);

                        state.rebuildList(false);

                        save(3);

                        if (!input.isFree(-32756))
                        {
                            input.selectIndex(-32756, state.contactIndex +
                                            state.countItems(), true);
                        }

                        // closeScreens(3) unwinds the creation screens before the new contact
                        // opens.
                        closeScreens(3);

                        // Open the new contact
                        view.buildContact(cont);
                        showScreen(-32754);
                        state.registering = false;
                        return;
                    }

                    // For an existing contact only the editor is closed.
                    closeScreens(1);
                }
                else
                {
                    // Couldn't store field in the contact
                    showAlert(model.getString(421),
                        model.getString(445), AlertType.ERROR);
                }
            }
        }
        else if (id == -32751)
        {
            if (command == -105)
            {
                // Get the name fields
                String firstName = input.getFieldText(-32638);

                String middleName = input.getFieldText(-32637);
                String lastName = input.getFieldText(-32636);

                // At least one of the three name parts must be non-empty; otherwise an alert asks
                // for a name.
                if (firstName.length() + middleName.length() + lastName.length() > 0)
                {
                    // Editing an existing contact
                    if (state.contactIndex >= 0)
                    {
                        // contactIndex of 0 or more means an existing contact is renamed; -1 was
                        // set by the new-contact row.
                        ContactEntry cont = ContactEntry.getContact(state.contactIndex);

                        byte[][] nameField = cont.getFirstField((byte) 11, false);

                        // The name field is overwritten in place, and the contact is then removed
                        // and added again so its place in the sorted list is right.
                        cont.setFieldValue(nameField, ContactEntry.encodeName(firstName, middleName, lastName), true);

                        // Reinsert the contact to keep the list sorted
                        ContactEntry.getContacts().removeElementAt(state.contactIndex);

                        ContactEntry.addContact(cont, false);

                        input.setScreenTitle(-32754, cont.getDisplayName());
                        // Row 0 of the contact screen holds the name and is replaced. On the list
                        // the row is deleted at the old index and inserted at the new one, both
                        // offset by countItems.
                        input.deleteItem(-32754, 0);
                        input.insertItem(-32754, 0,
                            cont.getDisplayName(), MessengerMidlet.entryColor(cont));

                        int count = state.countItems();

                        if (!input.isFree(-32756))
                        {
                            input.deleteItem(-32756, state.contactIndex + count);

                            state.contactIndex = ContactEntry.getContacts().indexOf(cont);

                            input.insertItem(-32756, state.contactIndex + count,
                                cont.getDisplayName(), MessengerMidlet.entryColor(cont));
                        }

                        // The top list is asked for with true after the rename, as after other
                        // contact changes, and its result is not kept.
                        model.getTopEntries(true);

                        state.rebuildList(true);

                        save(3);
                        input.popScreens(1);
                        return;
                    }

                    // Add new contact
                    boolean tmp = (input.selectedIndex(-32630)) > 0;

                    new StringBuffer().append("create contact: ").append(input.selectedIndex(-32630)).toString();

                    // A selection above 0 on list -32630 makes the new contact's type 29 field 1,
                    // otherwise 0.
                    boolean access = tmp;

                    ContactEntry cont = ContactEntry.createContact();

                    cont.addField(cont.createField((byte) 11,
                        ContactEntry.encodeName(firstName, middleName, lastName)), false);

                    // The name and type 29 fields are added with false, as tempContact's fields
                    // are; the list insert follows separately.
                    cont.addField(cont.createField((byte) 29,
                        ContactEntry.encodeInt(access ? 1 : 0, 1)), false);

                    // During creation the contact is kept in selectedContact and a type picker
                    // opens. It is not inserted into the list until a field is stored on -32739.
                    if (state.registering)
                    {
                        state.selectedContact = cont;
                        view.buildTypePicker(cont, -127, -124);
                        showScreen(-32745);
                        return;
                    }

                    // Add to the main contact list
                    ContactEntry.addContact(cont, true);
                    ContactEntry.markFieldsChanged(cont);

                    // contactIndex is read back after the sorted insert, since the new contact can
                    // land anywhere in the list.
                    state.contactIndex = ContactEntry.getContacts().indexOf(cont);

                    save(3);

                    if (!input.isFree(-32756))
                    {
                        // The new row is headerCount + top entries + contactIndex, the same row
                        // that the following select expresses as contactIndex + countItems.
                        int index = state.headerCount + model.getTopEntries(false).size()
                            + state.contactIndex;

                        input.insertItem(-32756, index,
                                    cont.getDisplayName(), MessengerMidlet.entryColor(cont));

                        closeScreens(1);

                        input.selectIndex(-32756, state.contactIndex +
                                        state.countItems(), true);
                    }

                    // Open the new contact
                    view.buildContact(cont);
                    showScreen(-32754);

                    // The contact screen opens, and the field picker -32747 is pushed on top with
                    // nothing being edited, so the first field can be added.
                    state.currentEntry = null;
                    state.currentFieldType = null;

                    view.buildFieldPicker(cont, true);
                    showScreen(-32747);
                }
                else
                {
                    showAlert(model.getString(348),
                        model.getString(90), AlertType.INFO);
                }
            }
        }
        else if (id == -32680)
        {
            if (command == -127)
            {
                String number = input.getFieldText(-32661);

                if (number.length() > 0)
                {
                    input.popScreens(1);

                    // In selection mode 2 the message goes to tempContact instead of the contact
                    // at contactIndex.
                    if (state.recipientMode == 2)
                    {
                        // tempContact is sent with the typed number and both flags true.
                        state.sendContact(state.tempContact,
                                    number, true, true);
                    }
                    else
                    {
                        ContactEntry cont = ContactEntry.getContact(state.contactIndex);
                        // For a group, the last argument is true unless the field held in
                        // currentEntry is category 4.
                        boolean sms = cont.isGroup() &&
                            ContactEntry.getTypeOf(state.currentEntry, true) != 4;

                        state.sendContact(cont, number, false, sms);
                    }
                }
                else
                {
                    showAlert(model.getString(348),
                        model.getString(232), AlertType.INFO);
                }
            }
            // -57 sends to the typed number: every category 4 address of tempContact in mode 2,
            // otherwise the one at phoneIndex.
            if (command == -57)
            {
                String number = input.getFieldText(-32661);

                if (number.length() <= 0)
                {
                    showAlert(model.getString(348),
                        model.getString(232), AlertType.INFO);
                    return;
                }

                view.buildWaitScreen(model.getString(278), 260);
                showScreen(-32684);

                Vector numbers = new Vector();

                if (state.recipientMode == 2)
                {
                    // Get the address from every contact
                    Vector possibleNumbers = state.tempContact.getFieldsByCategory((byte) 4, true);

                    int size = possibleNumbers.size();

                    for (int i = 0; i < size; i++)
                    {
                        numbers.addElement(ContactEntry.getPhoneParts(
                                    (byte[][]) possibleNumbers.elementAt(i))[0]);
                    }
                }
                else
                {
                    ContactEntry cont = ContactEntry.getContact(state.contactIndex);

                    Vector possibleNumbers = cont.getFieldsByCategory((byte) 4, true);

                    // phoneIndex must be an index into this contact's type 4 fields. It is set
                    // when an address row, an address choice or a linked contact is picked.
                    byte[][] field = (byte[][]) possibleNumbers.elementAt(
                            state.phoneIndex);

                    numbers.addElement(ContactEntry.getPhoneParts(field)[0]);
                }

                // sendingBatch is raised before the send starts.
                state.sendingBatch = true;
                model.sendMessage(number, numbers);
            }
        }
        else if (id == -32755)
        {
            if (command == -53 || command == -128)
            {
                input.popScreens(1);

                // phoneIndex takes the row chosen on the address list -32755, and the contact at
                // contactIndex is then sent to self using it.
                state.phoneIndex = input.selectedIndex(-32755);

                state.sendContact(ContactEntry.getContact(state.contactIndex), "self", false, false);
            }
        }
        // Handles multiparty contact naming
        else if (id == -32748)
        {
            if (command == -105)
            {
                String firstName = input.getFieldText(-32638);

                String middleName = input.getFieldText(-32637);
                String lastName = input.getFieldText(-32636);

                if (firstName.length() + middleName.length() + lastName.length() > 0)
                {
                    byte[][] field;

                    // The name is written into tempContact's name field when it has one, or added
                    // as a new field.
                    if ((field = state.tempContact.getFirstField((byte) 11, false)) != null)
                    {
                        state.tempContact.setFieldValue(field,
                            ContactEntry.encodeName(firstName, middleName, lastName), false);
                    }
                    else
                    {
                        state.tempContact.addField(state.tempContact.createField((byte) 11,
                            ContactEntry.encodeName(firstName, middleName, lastName)), false);
                    }

                    // addContact returns the index where tempContact was inserted, which is used
                    // directly as contactIndex.
                    state.contactIndex = ContactEntry.addContact(state.tempContact, true);

                    ContactEntry.markFieldsChanged(state.tempContact);

                    // The new row goes into the contact list at contactIndex + countItems and is
                    // selected.
                    input.insertItem(-32756, state.contactIndex + state.countItems(),
                        state.tempContact.getDisplayName(), MessengerMidlet.entryColor(state.tempContact));

                    input.selectIndex(-32756, state.contactIndex + state.countItems(), true);

                    save(3);

                    view.buildContact(state.tempContact);
                    input.popScreens(1);
                    showScreen(-32754);

                    // With confirmSave set, dialog 13 follows; its yes calls the pending
                    // addresses.
                    if (state.confirmSave)
                    {
                        showMessage(model.getString(147), model.getString(126), 13);
                    }
                }
                else
                {
                    showAlert(model.getString(348),
                            model.getString(90), AlertType.INFO);
                }
            }

            // Make sure the general state is reset for multiparty creating
            state.editingGroup = false;
        }
        // Handles the multiparty template fields
        else if (id == -32687)
        {
            // Screen -32687 lists the own contact's fields with fixed rows mixed in.
            // view.fixedTypes maps a fixed row number to the type it shows, and other rows are
            // stored fields.
            ContactEntry cont = ContactEntry.getOwnContact();

            byte selField = (byte) input.selectedIndex(-32687);

            // A row selection is turned into -110 so the edit block below handles it in the same
            // call.
            if ((command == -53 || command == -128) && selField >= 0)
            {
                command = -110;
            }

            // Add field
            if (command == -111)
            {
                input.removeScreen(-32746);

                state.currentEntry = null;
                state.currentFieldType = null;

                view.buildFieldPicker(cont, false);

                showScreen(-32742);
            }

            if (command == -110 && selField >= 0)
            {
                Byte type;
                if ((type = (Byte) view.fixedTypes.get(new Byte(selField))) == null)
                {
                    int i = selField;

                    // Skip the fixed entries listed before the selected one
                    for (Enumeration enu = view.fixedTypes.keys(); enu.hasMoreElements(); )
                    {
                        byte fixedRow = ((Byte) enu.nextElement()).byteValue();

                        if (fixedRow < selField)
                            i--;
                    }

                    // For example, fixed rows 0 and 2 with row 4 selected give stored field 2.
                    state.currentEntry = cont.getField(true, i);

                    state.currentFieldType = ContactEntry.getFieldType(state.currentEntry[1][0]);
                }
                else
                {
                    // This type is not modifiable
                    state.currentEntry = null;
                    // A fixed row edits a type and not a stored field, so currentEntry is null for
                    // the editor.
                    state.currentFieldType = ContactEntry.getFieldType(type.byteValue());
                }

                view.buildOwnDetailEditor(state.currentFieldType, state.currentEntry, false);

                showScreen(-32738);
            }

            if (command == -104 && selField >= 0)
            {
                boolean removable = true;

                if (view.fixedTypes.get(new Byte(selField)) == null)
                {
                    int i = selField;

                    // Skip the fixed entries listed before the selected one
                    for (Enumeration enu = view.fixedTypes.keys(); enu.hasMoreElements(); )
                    {
                        byte fixedRow = ((Byte) enu.nextElement()).byteValue();

                        if (fixedRow < selField)
                            i--;
                    }

                    state.currentEntry = cont.getField(true, i);

                    byte representationType = state.currentEntry[1][0];

                    // Byte 3 of the type attributes is the least number of fields of that type.
                    // Removal is allowed only while more than that many are present; for example,
                    // a minimum of 1 with two present allows one removal.
                    byte minimum = ((byte[]) ContactEntry.getFieldType(representationType)[4])[3];

                    byte present = (byte) cont.getFieldsOfType(representationType, false).size();

                    if (present > minimum)
                    {
                        cont.removeField(state.currentEntry, false, true);

                        save(3);
                        input.pause();

                        // After removal two screens are closed and the own details screen is built
                        // and pushed again.
                        closeScreens(2);

                        view.buildOwnDetails(0);
                        showScreen(-32687);

                        input.resume();
                    }
                    else removable = false;
                }
                else removable = false;

                if (!removable)
                {
                    // This field cannot be removed
                    showAlert(model.getString(524),
                        model.getString(411), AlertType.INFO);
                }
            }

            // -92 opens the info screen -32743 for the own contact, and -94 opens the shared
            // details -32686.
            if (command == -92)
            {
                view.buildOwnDetailsInfo(cont);
                showScreen(-32743);
            }

            if (command == -94)
            {
                view.buildSharedDetails();
                showScreen(-32686);
            }

            if (command == -127)
            {
                closeScreens(1);
            }
        }
        // Handles multiparty fields settings
        else if (id == -32686)
        {
            if (command == -127)
            {
                // The checkbox rows are the types, in table order, whose flags have bit 1 set and
                // bit 8 clear and whose byte 4 is positive. checkCount walks the boxes in step
                // with those types.
                Object[][] fieldProperties = ContactEntry.getFieldTypes();
                boolean[] checkedValues = new boolean[input.itemCount(-32613)];

                input.getSelectedFlags(-32613, checkedValues);

                int checkCount = 0;

                for (int i = 0; i < fieldProperties.length; i++)
                {
                    short storedFlags = ((Short) fieldProperties[i][3]).shortValue();

                    byte proFlag = ((byte[]) fieldProperties[i][4])[4];

                    // Bit 0x4000 of the type's flags follows its box, set when ticked and cleared
                    // when not; the global type table is changed in place and then saved with code
                    // 3.
                    if ((storedFlags & 1) != 0 && (storedFlags & 8) == 0 && proFlag > 0)
                    {
                        if (checkedValues[checkCount])
                            fieldProperties[i][3] = new Short((short) (storedFlags | 0x4000));
                        else
                            fieldProperties[i][3] = new Short((short) (storedFlags & ~0x4000));

                        checkCount++;
                    }
                }
                save(3);
            }

            // The screen is closed after any command, whether anything was stored or not.
            closeScreens(1);
        }
        else if (id == -32747 || id == -32742)
        {
            ContactEntry cont;
            if (id == -32747)
            {
                cont = ContactEntry.getContact(state.contactIndex);
            }
            else
            {
                cont = ContactEntry.getOwnContact();
            }

            // Rows are laid out as groups first, then single types. A group row shows when the
            // contact can take one of its types; a type row needs flag bit 1, byte 2 equal to 0
            // and canTakeField. correctIndex counts visible rows up to the selected one.
            if (command == -53 || command == -127)
            {
                int index = input.selectedIndex(id);

                int correctIndex = 0;
                byte attributeElement = 0;
                boolean found = false;

                // Start with predefined main types
                Object[][] mandatoryFields = ContactEntry.getGroupTypes();
                for (int i = 0; i < mandatoryFields.length && !found; i++)
                {
                    // Byte 0 of a group's third entry is the group id used to look up its field
                    // types.
                    if (ContactEntry.canTakeAny(cont, ContactEntry.getFieldTypesByGroup(((byte[]) mandatoryFields[i][2])[0])))
                    {
                        if (index == correctIndex)
                        {
                            found = true;

                            attributeElement = ((byte[]) mandatoryFields[i][2])[0];
                        }

                        correctIndex++;
                    }
                }

                // With no group row matched, the single types are counted on from where the groups
                // stopped. For example, two visible groups and row 3 pick the second visible type.
                if (!found)
                {
                    Object[][] representations = ContactEntry.getFieldTypes();

                    for (int i = 0; i < representations.length; i++)
                    {
                        short typeFlags = ((Short) representations[i][3]).shortValue();

                        byte typeOfRep = ((byte[]) representations[i][4])[2];

                        if ((typeFlags & 1) != 0 &&
                                 typeOfRep == 0 && ContactEntry.canTakeField(cont, representations[i]))
                        {
                            if (index == correctIndex)
                            {
                                attributeElement = ((byte[]) representations[i][4])[0];
                            }
                            correctIndex++;
                        }
                    }

                    state.currentFieldType = ContactEntry.getFieldType(attributeElement);

                    if (id == -32747)
                    {
                        byte kind = ((byte[]) state.currentFieldType[4])[1];

                        // On the contact path a category 9 type is a link and opens recipient
                        // picker mode 5 to choose the contact. Other types open editor -32739, and
                        // the own-contact path uses -32738.
                        if (kind == 9)
                        {
                            view.buildRecipientPicker(model.getString(265), (byte) 5, 2, 129);
                            showScreen(-32733);
                        }
                        else
                        {
                            view.buildFieldEditor(state.currentFieldType, null, false);
                            showScreen(-32739);
                        }
                    }
                    else
                    {
                        view.buildFieldEditor(state.currentFieldType, null, false);
                        showScreen(-32738);
                    }
                }
                else
                {
                    // rowIcon keeps the chosen group id for the variant picker handled below.
                    state.rowIcon = attributeElement;

                    if (id == -32747)
                    {
                        view.buildVariantPicker(cont, attributeElement);
                        showScreen(-32746);
                    }
                    else
                    {
                        view.buildVariantPicker(cont, attributeElement);
                        showScreen(-32741);
                    }
                }
            }

            if (command == -121)
            {
                closeScreens(1);
            }
        }
        else if (id == -32745)
        {
            ContactEntry baseContact = state.selectedContact;

            if (command == -53 || command == -127)
            {
                int index = input.selectedIndex(id);

                // The type picker for a contact being created lists getFieldTypesFor with category
                // 4.
                Vector mandatories = ContactEntry.getFieldTypesFor(baseContact, (byte) 4);

                state.currentFieldType = (Object[]) mandatories.elementAt(index);

                // currentFieldType is checked for null only after elementAt, so the index must
                // already be inside the vector.
                if (state.currentFieldType != null)
                {
                    // The editor opens on a new record of the chosen type, prefilled with the
                    // number typed in the dial box -32678.
                    byte typeId = ((byte[]) state.currentFieldType[4])[0];

                    view.buildFieldEditor(state.currentFieldType,
                             ContactEntry.createRecord((byte) 0, typeId, ContactEntry.encodePhone(
                                    input.getBoxText(-32678), "", (byte) 0, (byte) 0, "")),
                             false);

                    showScreen(-32739);
                }
            }
        }
        else if (id == -32746 || id == -32741)
        {
            if (command == -53 || command == -127)
            {
                ContactEntry cont;
                if (id == -32746)
                {
                    cont = ContactEntry.getContact(state.contactIndex);
                }
                else
                {
                    cont = ContactEntry.getOwnContact();
                }

                int index = input.selectedIndex(id);

                int correctIndex = 0;
                Object[] fieldProperties = null;

                // Variant rows list the types of group rowIcon that have flag bit 1 and that the
                // contact can take; the selected visible row picks the type to edit.
                Vector contFields = ContactEntry.getFieldTypesByGroup(state.rowIcon);
                int size = contFields.size();

                for (int i = 0; i < size && fieldProperties == null; i++)
                {
                    Object[] candidate = (Object[]) contFields.elementAt(i);

                    short typeFlags = ((Short) candidate[3]).shortValue();

                    // When no row matches, fieldProperties stays null and nothing opens.
                    if ((typeFlags & 1) != 0 && ContactEntry.canTakeField(cont, candidate))
                    {
                        if (index == correctIndex)
                        {
                            fieldProperties = candidate;
                        }
                        correctIndex++;
                    }
                }

                if (fieldProperties != null)
                {
                    state.currentFieldType = fieldProperties;

                    if (id == -32746)
                    {
                        view.buildFieldEditor(fieldProperties, null, false);
                        showScreen(-32739);
                    }
                    else
                    {
                        view.buildFieldEditor(fieldProperties, null, false);
                        showScreen(-32738);
                    }
                }
            }
        }
        else if (id == -32757)
        {
            if (command == -127 || command == -53 || command == -128)
            {
                // The match list returns to the dropdown while a picker mode is set, and to the
                // contact list otherwise, matching the list that was searched.
                int listId = state.recipientMode != 0 ? -32733 : -32756;

                int index = input.selectedIndex(-32757);

                int contactIndex = ((Integer) state.matchIndexes.elementAt(index)).intValue();

                int row;

                if (listId == -32733)
                {
                    // In the dropdown the row is the contact index plus the option rows and the
                    // typed addresses.
                    row = contactIndex +
                        (state.recipientHeaderCount + state.recipientAddresses.size());
                }
                else
                {
                    // In the contact list the row is the index plus headerCount, plus the top
                    // entries when flag 131073 is set. For example, headerCount 3, 2 top entries
                    // and index 4 give row 9.
                    row = contactIndex + state.headerCount;

                    if (model.hasFlag(131073))
                    {
                        row += model.getTopEntries(false).size();
                    }
                }

                // Select the matching line and close the match list
                input.selectIndex(listId, row, true);
                // Pops the match list and the name search together, leaving the list with the
                // match selected.
                input.popScreens(2);
            }
        }
        else if (id == -32678)
        {
            if (command == -60)
            {
                // -60 on the dial box registers the typed number; the box is read again after the
                // pop.
                String url = input.getBoxText(-32678);

                if (url.length() <= 0)
                {
                    showAlert(model.getString(348),
                        model.getString(232), AlertType.INFO);
                }
                else
                {
                    input.popScreens(1);

                    state.registerNumber(input.getBoxText(-32678));
                }
            }
        }
        else if (id == -32679)
        {
            if (command == -120)
            {
                // Row 0 of -32622 creates a new contact while there are fewer than 500. Another
                // row needs existing contacts and opens the number kind picker for linking.
                int index = input.selectedIndex(-32622);

                if (index == 0)
                {
                    if (ContactEntry.getContacts().size() < 500)
                    {
                        view.buildNameEntry(model.getString(110), "", true);
                        showScreen(-32751);
                    }
                    else
                    {
                        showAlert(model.getString(348),
                            model.getString(282), AlertType.INFO);
                    }
                }
                else if (ContactEntry.getContacts().size() > 0)
                {
                    view.buildNumberKindPicker(null, -125, -124);
                    showScreen(-32740);
                }
                else
                {
                    showAlert(model.getString(348),
                        model.getString(157), AlertType.INFO);
                }
            }

            // -119 closes the screen. With confirmSave, dialog 13 follows; otherwise the
            // registering flow ends.
            if (command == -119)
            {
                closeScreens(1);

                if (state.confirmSave)
                {
                    showMessage(model.getString(147),
                        model.getString(126), 13);
                }
                else state.registering = false;
            }
        }
        // Pick contact for linking
        else if (id == -32727)
        {
            // Choosing a contact for linking moves the list selection to it and adds the first
            // pending field to it.
            if (ContactEntry.getContacts().size() > 0 && (command == -127 || command == -53))
            {
                input.popScreens(1);

                state.contactIndex = input.selectedIndex(-32727);

                // The contact list row is worked out here as contactIndex + 3 + the top entries.
                input.selectIndex(-32756, state.contactIndex + 3 + model.getTopEntries(false).size(), true);

                ContactEntry cont = ContactEntry.getContact(state.contactIndex);

                // sentContactId is recorded for dialog 13, which updates the matching stored
                // address of this contact when the call is placed.
                cont.addField((byte[][]) model.pendingFields.elementAt(0), true);

                state.sentContactId = cont.getId();

                Vector numbers = cont.getFieldsByCategory((byte) 4, true);

                // phoneIndex is set to the last entry of the contact's address list.
                state.phoneIndex = numbers.size() - 1;
            }
        }
        else if (id == -32740)
        {
            if (command == -125 || command == -53)
            {
                int index = input.selectedIndex(-32740);

                // The chosen kind becomes currentFieldType, read from getFieldTypesFor with no
                // contact and category 4.
                Vector categories = ContactEntry.getFieldTypesFor((ContactEntry) null, (byte) 4);

                state.currentFieldType = (Object[]) categories.elementAt(index);

                byte categoryType = ((byte[]) state.currentFieldType[4])[0];

                // currentEntry becomes a new record of that kind holding the dial box text, and
                // recipient picker mode 9 then chooses where it goes.
                state.currentEntry = ContactEntry.createRecord((byte) 0, categoryType, ContactEntry.encodePhone(
                    input.getBoxText(-32678), "", (byte) 0, (byte) 0, "0"));

                view.buildRecipientPicker(model.getString(341), (byte) 9, 1, 2);

                showScreen(-32733);
            }
        }
        else if (id == -32726 || id == -32721)
        {
            if (command == -127 || command == -53)
            {
                // Screen -32726 has an extra row 0 that -32721 lacks, so a -32721 row is shifted
                // up by one to share the cases. For example, row 0 there is case 1.
                int index = input.selectedIndex(id);

                if (id == -32721)
                {
                    index++;
                }

                boolean canPost = model.hasFlag(2097153)
                    && (model.hasAccount(4, true) || model.hasAccount(2, true));

                switch (index)
                {
                    // Case 0 closes the choice and sends the contact at contactIndex to self
                    // inside a pause and resume pair.
                    case 0:
                        {
                            input.pause();
                            closeScreens(1);
                            ContactEntry cont = ContactEntry.getContact(state.contactIndex);
                            state.sendContact(cont, "self", false, false);
                            input.resume();
                            return;
                        }
                    case 1:
                        // Cases 1 to 4 compose with kinds 4, 5, 1 and 3. The first argument is 0
                        // from -32721 and 3 from -32726.
                        state.composeMessage(id == -32721 ? 0 : 3, (byte) 4, state.toGroup);
                        return;
                    case 2:
                        // Without flag 2097153 or an account of kind 2 or 4, the account kinds
                        // screen opens with an alert instead of composing.
                        if (!model.hasFlag(2097153) && !model.hasAccount(2, true) && !model.hasAccount(4, true))
                        {
                            view.buildAccountKinds(true);
                            showScreen(-32669);
                            showAlert(model.getString(458),
                                model.getString(158), AlertType.INFO);
                            return;
                        }
                        // With posting possible and callMode 0 the job is parked for dialog
                        // -32711, as on the contact screen; pendingFlag keeps whatever value it
                        // had.
                        if (canPost && model.callMode == 0)
                        {
                            state.pendingType = 5;
                            state.pendingIndex = id == -32721 ? 0 : 3;
                            view.buildMailSenderChoice();
                            showScreen(-32711);
                            return;
                        }
                        state.composeMessage(id == -32721 ? 0 : 3, (byte) 5, state.toGroup);
                        return;
                    case 3:
                        state.composeMessage(id == -32721 ? 0 : 3, (byte) 1, state.toGroup);
                        return;
                    case 4:
                        if (!model.hasAccount(16, true))
                        {
                            view.buildAccountList();
                            showScreen(-32670);
                            showAlert(model.getString(79),
                                model.getString(402), AlertType.INFO);
                            return;
                        }
                        // Kind 3 needs a kind 16 account; without one the account list opens with
                        // an alert.
                        state.composeMessage(id == -32721 ? 0 : 3, (byte) 3, state.toGroup);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the yes/no dialog -32683, help, alert screens, the wait screen -32684, the settings
     * menu and its edit screens, and a few commands on any screen. Each settings screen compares
     * the shown choice with the stored value. Confirming a change stores and applies it,
     * cancelling a change asks prompt 20, and an unchanged value just closes. After a store the
     * command is set to 127, which none of the later checks in this method match.
     */
    private void handleDialogEvent(int command, int id)
    {
        // Answer of a confirmation dialog
        if (id == -32683)
        {
            // The whole answer runs inside one batch. Cases that start their own batch nest inside
            // it, and the final resume closes the outer one.
            input.pause();

            input.popScreens(1);

            // Only -120 counts as yes; any other command answers no.
            boolean replyYes = command == -120;

            // dialogType decides what a yes or no means. Kinds without a case only close the
            // dialog.
            switch (state.dialogType)
            {
                // Dialog kind 1 is the exit question asked by -100.
                case 1:

                    if (replyYes) exitApp();

                break;

                // Kinds 2 and 23 both remove the contact at contactIndex. Kind 2 was asked from
                // the contact screen, so it also closes that screen.
                case 2:

                case 23:

                    if (replyYes)
                    {
                        input.pause();

                        ContactEntry cont = ContactEntry.getContact(state.contactIndex);

                        ContactEntry.removeContact(cont, true);

                        Vector filter = model.getTopEntries(false);

                        // The contact's full-list row is headerCount + top size + its old
                        // contactIndex. That row is deleted before the top-section row because it
                        // lies below it, so the top row's index stays valid.
                        int initialIndex = state.headerCount + filter.size() + state.contactIndex;

                        // Update the item in the main screen
                        input.deleteItem(-32756, initialIndex);

                        // initialIndex is reused for the contact's place in the top list; -1 means
                        // it had no row there.
                        if ((initialIndex = filter.indexOf(cont)) != -1)
                        {
                            input.deleteItem(-32756,
                                initialIndex + state.headerCount);
                        }

                        // The top list is asked for again with true after the removal, and the
                        // main screen's commands are refreshed.
                        model.getTopEntries(true);

                        state.refreshCommands(-32758);

                        if (state.dialogType == 2)
                        {
                            closeScreens(1);
                        }

                        input.resume();

                        save(3);
                    }

                break;

                // Kind 6 stores the answer in flag 33554432 whatever it is, then rebuilds the main
                // screen and returns to it.
                case 6:

                    model.setFlag(33554432, replyYes);
                    save(1);
                    view.buildMainScreen();
                    returnToMain(-32758, true);

                break;

                case 7:

                    if (replyYes)
                    {
                        state.startBackup();
                    }

                break;

                case 8:

                    // The restore uses the row selected on the backup list -32685. The wait screen
                    // loses its -101 command first, so -101 cannot be issued from it during the
                    // restore.
                    if (replyYes && model.backupIds.length > 0)
                    {
                        input.showCurrent();

                        int index = input.selectedIndex(-32685);

                        new StringBuffer().append("restore index: ").append(index).toString();

                        view.buildWaitScreen(model.getString(278), 1540);
                        input.removeCommandFrom(-32684, -101);
                        input.pushScreen(-32684);

                        // The file and name arrays are read at the same index, so they must stay
                        // in step with the list rows.
                        model.restore(model.backupFiles[index], model.backupNames[index]);
                    }

                break;

                // Kind 9 with yes opens name entry -32748 for tempContact. No pops a screen and,
                // with confirmSave, goes on to dialog 13.
                case 9:

                    if (replyYes)
                    {
                        view.buildNameEntry("", "", false);
                        showScreen(-32748);
                        break;
                    }

                    input.popScreens(1);

                    if (state.confirmSave)
                    {
                        showMessage(model.getString(147), model.getString(126), 13);
                    }

                break;

                // Kind 10 with yes sets flag 2049, saves, sets bit 0x80 of statusBytes[1] and
                // sends request 28677 behind a wait screen without -101.
                case 10:

                    if (replyYes)
                    {
                        view.buildWaitScreen(model.getString(347), 1540);
                        input.removeCommandFrom(-32684, -101);
                        input.pushScreen(-32684);

                        model.setFlag(2049, true);
                        save(1);

                        model.statusBytes[1] |= 0x80;

                        model.request(28677, (short) 0, true, null);
                        break;
                    }

                    // A no restores flag 129 from autoUpdate and resumes.
                    model.setFlag(129, AppSettings.autoUpdate);
                    state.onResume();

                break;

                // Kind 11 with yes sets viewMode 2 and sends request 1542; no opens the contacts.
                case 11:

                    if (replyYes)
                    {
                        model.viewMode = 2;
                        model.request(1542, (short) 0, true, null);
                        break;
                    }

                    state.openContacts();

                break;

                // Kind 12 with yes imports the phone book behind a wait screen; no goes on to
                // checkAccounts.
                case 12:

                    if (replyYes)
                    {
                        view.buildWaitScreen(new StringBuffer().append(model.getString(340)).append(".").append(".").append(".").toString(), 28674);
                        input.pushScreen(-32684);

                        model.importPhoneBook();
                        break;
                    }

                    state.checkAccounts();

                break;

                // Kind 13 calls the pending addresses; confirmSave and registering are cleared
                // whatever the answer.
                case 13:

                    // We're no longer in multiparty creation on this step
                    state.confirmSave = false;
                    state.registering = false;

                    if (replyYes)
                    {
                        view.buildWaitScreen(model.getString(278), 1543);
                        input.pushScreen(-32684);

                        Vector numbers = new Vector();
                        Vector names = new Vector();

                        // Pending entries whose mode has neither bit value 1 nor 2 set are called;
                        // the others are skipped.
                        for (int i = 0; i < model.pendingFields.size(); i++)
                        {
                            byte[][] field = (byte[][]) model.pendingFields.elementAt(i);

                            String[] addrValues = ContactEntry.getPhoneParts(field);
                            byte mode = (byte) addrValues[2].charAt(0);

                            // mode is read from the third phone part of the pending field.
                            if ((mode & 3) == 0)
                            {
                                String number = addrValues[0];

                                boolean found = false;

                                // When sentContactId names a contact (tempContact while
                                // editingGroup), its matching stored addresses get the pending
                                // mode and the current time, and its name is used for the call.
                                if (state.sentContactId >= 0)
                                {
                                    ContactEntry cont;
                                    if (state.editingGroup)
                                        cont = state.tempContact;
                                    else
                                        cont = ContactEntry.getContactById(state.sentContactId);

                                    Vector contactNumbers = cont.getFieldsByCategory((byte) 4, true);

                                    int size = contactNumbers.size();

                                    for (int k = 0; k < size; k++)
                                    {
                                        byte[][] contactField = ContactEntry.resolveReference((byte[][]) contactNumbers.elementAt(k));
                                        String[] contactParts = ContactEntry.getPhoneParts(contactField);

                                        // matchesTail compares the stored address with the pending
                                        // number. Each match is rewritten, but the number is added
                                        // to the call list once.
                                        if (CommSession.matchesTail(contactParts[0], number))
                                        {
                                            cont.setFieldValue(contactField,
                                                    ContactEntry.encodePhone(
                                                        contactParts[0], contactParts[1], (byte) contactParts[3].charAt(0),
                                                        mode, "" + System.currentTimeMillis()), true);

                                            // found also decides below whether the number is added
                                            // under its own text as name.
                                            if (!found)
                                            {
                                                numbers.addElement(number);
                                                names.addElement(cont.getDisplayName());
                                            }

                                            found = true;
                                        }
                                    }
                                }

                                if (!found)
                                {
                                    numbers.addElement(number);
                                    names.addElement(number);
                                }
                            }
                        }
                        state.editingGroup = false;
                        // model.call uses kind 0 here and kind 1 from the contact screen;
                        // sentContactId is cleared afterwards.
                        model.call(numbers, names, (byte) 0);

                        state.sentContactId = -1;
                    }
                break;

                // Kind 14 with yes clears syncPending and goes online. When settings is on top it
                // is rebuilt in place so its rows show the new state.
                case 14:

                    if (replyYes)
                    {
                        model.syncPending = false;

                        if (input.topId() == -32702)
                        {
                            input.pause();
                            input.popScreens(1);

                            view.buildSettings();
                            input.pushScreen(-32702);
                            input.resume();
                        }

                        model.goOnline();
                    }

                break;

                case 16:
                case 17:
                    if (replyYes)
                    {
                        input.pause();

                        view.buildWaitScreen(model.getString(278), 0);
                        input.removeCommandFrom(-32684, -101);
                        input.pushScreen(-32684);

                        // Kind 17 passes true and kind 16 false. The folder id is read from
                        // folders at folderIndex.
                        model.deleteFolder(Util.intFieldAt(model.folders,
                            state.folderIndex, 0), state.dialogType == 17);

                        input.resume();
                    }
                break;

                // Kind 18 deletes selectedMessage. The server is asked unless entry 13 is 2 or the
                // record's sequence has bit 0x20 set; those are dropped from pendingNotices and
                // saved with code 6.
                case 18:
                    if (replyYes)
                    {
                        if (((Integer) state.selectedMessage[13]).intValue() != 2 &&
                            (CommSession.getRecordSequence(state.selectedMessage) & 0x20) == 0)
                        {
                            view.buildWaitScreen(model.getString(278), 0);
                            input.removeCommandFrom(-32684, -101);
                            showScreen(-32684);

                            model.deleteMessage((String) state.selectedMessage[7], Util.intField(
                                state.currentFolder, 0));
                            break;
                        }

                        model.pendingNotices.removeElement(state.selectedMessage);

                        save(6);
                        state.refreshFolder();
                    }
                break;

                case 19:
                    if (replyYes)
                    {
                        // rebuilding is raised only while screens are popped, and lowered
                        // again before the selections are cleared.
                        state.rebuilding = true;

                        input.popScreens(1);
                        state.toRecipients.clear();
                        state.ccRecipients.clear();
                        state.bccRecipients.clear();
                        state.rebuilding = false;
                    }
                break;

                case 20:
                    if (replyYes)
                    {
                        input.popScreens(1);
                    }
                break;

                // Kind 21 runs inside its own pause and deletes the account in settingFields,
                // which the account list set when it asked.
                case 21:
                    input.pause();

                    if (replyYes)
                    {
                        view.buildWaitScreen(model.getString(278), 0);
                        showScreen(-32684);
                        model.deleteAccount(state.settingFields);
                    }

                    input.resume();
                break;

                // Kind 22 with yes unwinds to composeScreen while rebuilding is raised, then marks
                // the original and sends currentMessage behind a wait screen.
                case 22:
                    if (replyYes)
                    {
                        state.rebuilding = true;
                        input.focusScreen(state.composeScreen);
                        state.rebuilding = false;

                        view.buildWaitScreen(model.getString(278), 0);
                        showScreen(-32684);

                        state.markOriginal();
                        model.send(state.currentMessage);
                    }
                break;

                // Kinds 24 and 27 with yes add the contact at contactIndex to the set from
                // mergeSource and save with code 3.
                case 24:
                case 27:
                    if (replyYes)
                    {
                        ContactEntry cont = ContactEntry.getContact(state.contactIndex);
                        state.addToSet(cont, state.mergeSource);
                        closeScreens(1);
                        save(3);
                    }
                break;

                // Kind 25 with yes opens the address lookup -32665; no resumes.
                case 25:
                    if (replyYes)
                    {
                        view.buildEmailLookup(true);
                        showScreen(-32665);
                        break;
                    }

                    state.onResume();
                break;

                // Kind 26, like kind 7, starts a backup on yes.
                case 26:
                    if (replyYes)
                    {
                        state.startBackup();
                    }
                break;

                // Kind 28 with yes sends request 1044, with no wait screen.
                case 28:
                    if (replyYes)
                    {
                        model.request(1044, (short) 0, true, null);
                    }
                break;

                // Kind 29 deletes the messages of a notice after finding one that has a sender.
                case 29:
                    if (replyYes)
                    {
                        view.buildWaitScreen(model.getString(278), 0);
                        showScreen(-32684);

                        int noticeNumber = state.messageIndex;
                        int kind = ((Integer) state.selectedMessage[2]).intValue();

                        // For kinds 1 and 2 on the first two pages the number is offset by 20 per
                        // page. For example, page 1 and message 3 give 23.
                        if ((kind == 2 || kind == 1) && state.pageIndex < 2)
                        {
                            noticeNumber += state.pageIndex * 20;
                        }

                        // Find the next notice that has a sender
                        Object[] notice = state.selectedMessage;
                        // Entry 7 holds the sender; a notice whose sender is blank after trim
                        // starts the walk below.
                        boolean hasSender = ((String) notice[7]).trim().length() != 0;
                        int next = noticeNumber;

                        // A notice without a sender is skipped. The walk goes forward through
                        // getListItem until it finds one with a sender or runs out; the first
                        // lookup is the starting number itself.
                        while (!hasSender)
                        {
                            if ((notice = state.getListItem(kind, next)) == null
                                || ((String) notice[7]).trim().length() != 0)
                            {
                                hasSender = true;
                            }
                            next++;
                        }

                        // notice is null when the walk ran past the list, and then nothing is
                        // deleted.
                        if (notice != null)
                        {
                            model.deleteAllMessages(((Integer) notice[2]).intValue(), notice);
                        }
                    }
                break;

                default:
                break;
            }

            input.resume();
        }

        // Help for the current screen
        if (command == -99)
        {
            // Help is answered on any screen and ends the handling, so nothing below runs for -99.
            state.showHelp(state.helpTopicFor(input.topId()));
            return;
        }

        Vector list;

        // Any event on a screen listed in alertScreens closes that screen once and drops it from
        // the list, so the next event there is handled normally.
        if ((list = state.alertScreens) != null && list.contains(new Integer(id)))
        {
            // The alert screen is popped and its id removed in one step.
            input.popScreens(1);

            list.removeElement(new Integer(id));
        }

        // Wait screen -32684: what its commands do depends on state.pendingAction.
        if (id == -32684)
        {
            if (command == -101)
            {
                // -101 cancels the pending action through state.reset; action 256 also pops the
                // wait screen first. registering is cleared in both cases.
                if (state.pendingAction == 256)
                {
                    input.popScreens(1);
                }
                state.reset(state.pendingAction);
                state.registering = false;
            }

            // -58 with action 256 pops the wait screen. Inside a registering, group or save flow
            // it is pushed again without -58.
            if (command == -58 && state.pendingAction == 256)
            {
                input.popScreens(1);

                if (state.confirmSave || state.editingGroup || state.registering)
                {
                    input.removeCommandFrom(-32684, -58);
                    input.pushScreen(-32684);
                }

                state.reset(state.pendingAction);
            }

            // Action 1521 with -127 resets the language and shows a wait screen without -101. It
            // then restarts the connection, sleeps two seconds, flips flag 129 and signs in again.
            if (command == -127 && state.pendingAction == 1521)
            {
                model.resetLanguage();

                input.pause();

                input.popScreens(1);

                view.buildWaitScreen(model.getString(347), 0);
                input.removeCommandFrom(-32684, -101);
                input.pushScreen(-32684);
                input.resume();

                model.startReconnect();

                Util.sleep(2000L);

                boolean activation;
                // autoUpdate becomes the opposite of the old flag 129, and the flag is set to that
                // same value.
                AppSettings.autoUpdate = !(activation = model.hasFlag(129));
                model.setFlag(129, !activation);
                model.signInAgain(model.tagSet, AppSettings.autoUpdate, false);
            }

            // -125 closes the wait screen and carries on the flow in progress: the link choice
            // while registering, dialog 9 while editing a group, and dialog 13 while confirmSave.
            if (command == -125)
            {
                input.popScreens(1);

                if (state.registering)
                {
                    view.buildLinkChoice();
                    showScreen(-32679);
                }
                else if (state.editingGroup)
                {
                    showMessage(model.getString(167),
                        model.getString(105), 9);
                }
                else if (state.confirmSave)
                {
                    showMessage(model.getString(147),
                        model.getString(126), 13);
                }
            }
        }

        // -85 on -32677 rebuilds the main screen, returns to it, and opens the folder list on top
        // inside one pause.
        if (id == -32677 && command == -85)
        {
            input.pause();

            view.buildMainScreen();
            returnToMain(-32758, true);
            view.buildFolders();
            showScreen(-32723);

            input.resume();
        }

        // Settings menu
        if (id == -32702)
        {
            // Settings menu: settingAtRow turns the row into a setting key. Listed keys open their
            // own screen or start an action, and unlisted keys are toggled in place.
            if (command == -53 || command == -128)
            {
                int index = input.selectedIndex(-32702);

                // The comparisons below run in order and the first equal key wins.
                int setting = state.settingAtRow(index);

                if (setting == 1048576)
                {
                    view.buildLanguageChoice();
                    showScreen(-32701);
                }
                else if (setting == 34)
                {
                    view.buildToggle(384, 425, 255, 34, false);
                    showScreen(-32696);
                }
                else if (setting == 18)
                {
                    view.buildToggle(5, 425, 255, 18, true);
                    showScreen(-32696);
                }
                else if (setting == 4096)
                {
                    // Key 4096 is toggled at once, flag 8193 is set, and the change is saved and
                    // applied.
                    model.toggleSetting(4096);
                    model.setFlag(8193, true);
                    save(1);
                    applySetting(4096);
                    state.showSettings(4096);
                }
                else if (setting == 33)
                {
                    view.buildInfo();
                    showScreen(-32682);
                }
                else if (setting == 257)
                {
                    view.buildIntervalEntry();
                    showScreen(-32693);
                }
                else if (setting == 262145)
                {
                    view.buildThemeList();
                    showScreen(-32692);
                }
                else if (setting == 131073)
                {
                    view.buildToggle(85, 425, 255, 131073, true);
                    showScreen(-32696);
                }
                else if (setting == 129)
                {
                    if (!isBusy())
                    {
                        view.buildConnectionModeChoice();
                        showScreen(-32694);
                    }
                }
                else if (setting == 8388608)
                {
                    // Importing the phone book from settings needs no confirmation, unlike dialog
                    // 12.
                    view.buildWaitScreen(new StringBuffer().append(model.getString(340)).append(".").append(".").append(".").toString(), 28674);
                    input.pushScreen(-32684);

                    model.importPhoneBook();
                }
                else if (setting == 131072)
                {
                    view.buildPinEntry(false);
                    showScreen(-32700);
                }
                else if (setting == 4194305)
                {
                    model.setRefreshing(false);
                    view.buildAccountList();
                    showScreen(-32670);
                }
                else if (setting == 33554433)
                {
                    view.buildVibrateChoice();
                    showScreen(-32691);
                }
                else if (setting == -2147483647)
                {
                    view.buildWaitScreen(model.getString(109), 0);
                    showScreen(-32684);
                    model.checkUpdates(true);
                }
                else if (setting == 258)
                {
                    view.buildCallModeChoice();
                    showScreen(-32688);
                }
                else if (setting == 134217729)
                {
                    view.buildSignatureEntry();
                    showScreen(-32689);
                }
                else if (setting == 8388609)
                {
                    view.buildAlertChoice();
                    showScreen(-32690);
                }
                else if (setting == 536870913)
                {
                    view.buildToggle(116, 425, 255, 536870913, true);
                    showScreen(-32696);
                }
                else if (setting == 262144)
                {
                    view.buildChatModeChoice();
                    showScreen(-32699);
                }
                else if (setting == 8192)
                {
                    view.buildToggle(28, 425, 255, 8192, true);
                    showScreen(-32696);
                }
                else if (setting == 513)
                {
                    view.buildRemoteCall();
                    showScreen(-32695);
                }
                else if (setting == 2097152)
                {
                    if (!isBusy())
                    {
                        // The backup prompt shows the contact count, and its yes is dialog kind 7.
                        int contactCount = ContactEntry.getContacts().size();

                        showMessage(model.getString(336),
                            new StringBuffer().append(model.getString(94)).append(" ").append(contactCount).append(" ").append(model.getString(258)).append(".").append(" ").append("(").append(model.getString(325)).append(")").append("\n").append("\n").append(model.getString(101)).toString(), 7);
                    }
                }
                else if (setting == 4096)
                {
                    view.buildToggle(540, 425, 255, 4096, true);
                    showScreen(-32696);
                }
                else if (setting == 4194304)
                {
                    if (!isBusy())
                    {
                        state.requestBackups();
                    }
                }
                else if (setting == 66)
                {
                    view.buildOwnDetails(0);
                    showScreen(-32687);
                }
                else if (setting == 514)
                {
                    if (!isBusy())
                    {
                        // Dialog kind 28 sends request 1044 on yes.
                        showMessage(model.getString(381), new StringBuffer().append(model.getString(322)).append("\n").append("\n").append(model.getString(101)).toString(), 28);
                    }
                }
                else
                {
                    // An unlisted key is toggled, and settings is rebuilt inside a pause so the
                    // row shows its new state.
                    model.toggleSetting(setting);

                    input.pause();

                    input.popScreens(1);
                    view.buildSettings();
                    input.pushScreen(-32702);
                    input.resume();

                    // The row for the key is found again by walking settingAtRow on the rebuilt
                    // list; if that throws, the caught exception leaves the selection as rebuilt.
                    int positionIndex = 0;
                    try
                    {
                        // If nextCommandId fails before the setting is found, the selection is left
                        // as rebuilt.
                        for (; state.settingAtRow(positionIndex) != setting; positionIndex++) { }

                        input.selectIndex(-32702, positionIndex, true);
                    }
                    catch (Exception e) { }

                    state.showSettings(setting);
                }
            }
            // -124 saves settings with code 1; the screen itself is closed by the -124 check at
            // the end of this method.
            if (command == -124)
            {
                save(1);
            }
        }
        else if (id == -32696)
        {
            if (command == -127 || command == -101)
            {
                // On the toggle screen row 0 means on. A change is stored only when the row
                // differs from the current flag value.
                if (model.hasFlag(state.settingKey) != (input.selectedIndex(-32624) == 0))
                {
                    if (command == -127)
                    {
                        model.toggleSetting(state.settingKey);
                        model.setFlag(8193, true);
                        save(1);
                        applySetting(state.settingKey);
                        state.showSettings(state.settingKey);

                        command = 127;
                    }
                    else if (command == -101)
                    {
                        showPrompt(20);
                    }
                }
                else
                {
                    closeScreens(1);
                }
            }
        }
        else if (id == -32690)
        {
            if (command == -127 || command == -101)
            {
                // The alert screen stores the row as alertMode and sets flag 16777217 when it
                // changes.
                if (model.alertMode != input.selectedIndex(-32618))
                {
                    if (command == -127)
                    {
                        model.setFlag(16777217, true);

                        model.alertMode = (byte) input.selectedIndex(-32618);
                        applySetting(8388609);
                        state.showSettings(state.settingKey);
                        save(1);

                        command = 127;
                    }
                    else if (command == -101)
                    {
                        showPrompt(20);
                    }
                }
                else
                {
                    closeScreens(1);
                }
            }
        }
        else if (id == -32691)
        {
            if (command == -127 || command == -101)
            {
                // The vibrate screen stores the row as vibrateMode; it sets no flag, unlike the
                // alert screen.
                if (model.vibrateMode != input.selectedIndex(-32619))
                {
                    if (command == -127)
                    {
                        model.vibrateMode = (byte) (input.selectedIndex(-32619));
                        applySetting(33554433);
                        state.showSettings(state.settingKey);
                        save(1);

                        command = 127;
                    }
                    else if (command == -101)
                    {
                        showPrompt(20);
                    }
                }
                else
                {
                    closeScreens(1);
                }
            }
        }
        else if (id == -32689)
        {
            if (command == -127 || command == -101)
            {
                // A change in either the signature text or its mode counts; the text is also
                // stored as setting 278.
                if (!model.signature.equals(input.getFieldText(-32645))
                    || model.signatureMode != (input.selectedIndex(-32617)))
                {
                    if (command == -127)
                    {
                        model.setFlag(268435457, true);
                        model.signature = input.getFieldText(-32645);

                        model.saveSetting((short) 278, model.signature);
                        model.signatureMode = (byte) (input.selectedIndex(-32617));
                        applySetting(134217729);
                        save(1);

                        command = 127;
                    }
                    else if (command == -101)
                        showPrompt(20);
                }
                else closeScreens(1);
            }
        }
        else if (id == -32688)
        {
            if (command == -127 || command == -101)
            {
                // The call mode screen stores the row as callMode, which the contact and channel
                // handlers read when deciding whether to park a job.
                if (model.callMode != (input.selectedIndex(-32616)))
                {
                    if (command == -127)
                    {
                        model.callMode = (byte) (input.selectedIndex(-32616));
                        save(1);
                        applySetting(258);

                        command = 127;
                    }
                    else if (command == -101)
                        showPrompt(20);
                }
                else closeScreens(1);
            }
        }
        else if (id == -32694)
        {
            // Row 0 means enabled. Confirming a change sets flag 2049, toggles 129 and sends
            // request 28678 with the new state behind a wait screen tagged 28675.
            boolean enabled = (input.selectedIndex(-32623) == 0);

            if (command == -127 || command == -101)
            {
                if (model.hasFlag(129) != enabled)
                {
                    if (command == -127)
                    {
                        model.setFlag(2049, true);

                        model.toggleSetting(129);

                        view.buildWaitScreen(model.getString(351), 28675);
                        input.pushScreen(-32684);

                        model.request(28678, (short) 0, enabled, null);

                        command = 127;
                    }
                    else if (command == -101)
                        showPrompt(20);
                }
                else closeScreens(1);
            }
        }
        else if (id == -32693)
        {
            // Negative or non-numeric input sets command to 127 and raises an alert, leaving the
            // screen open.
            int interval = 0;

            try
            {
                interval = Integer.parseInt(input.getFieldText(-32649));
                if (interval < 0)
                {
                    // This is not allowed
                    command = 127;
                    showAlert(model.getString(421),
                        model.getString(268), AlertType.ERROR);
                }
                else if (command == -127 || command == -101)
                {
                    // A new interval is stored in AppSettings, saved and applied; an equal one
                    // just closes.
                    if (interval != AppSettings.intervalValue)
                    {
                        if (command == -127)
                        {
                            AppSettings.intervalValue = interval;
                            save(1);
                            applySetting(257);
                            command = 127;
                        }
                        else if (command == -101)
                            showPrompt(20);
                    }
                    else
                    {
                        closeScreens(1);
                    }
                }
            }
            catch (NumberFormatException e)
            {
                // This is not allowed
                command = 127;
                showAlert(model.getString(421),
                    model.getString(268), AlertType.ERROR);
            }
        }
        else if (id == -32700)
        {
            // The PIN is compared and stored in encoded form.
            String pin = input.getFieldText(-32659);

            if (command == -127 || command == -101 || command == -126)
            {
                if (!model.pin.equals(Util.encode(pin)))
                {
                    if (command == -127 || command == -126)
                    {
                        model.pin = Util.encode(pin);
                        model.setFlag(4097, true);
                        save(1);

                        // -126 also stores the PIN, then pops the entry and composes with the
                        // saved composeMode and model.messageType.
                        if (command == -126)
                        {
                            // Return to the screen the PIN was requested from
                            input.popScreens(1);
                            state.composeMessage(state.composeMode, model.messageType, false);
                        }
                        else
                        {
                            applySetting(131072);
                            command = 127;
                        }
                    }
                    else if (command == -101)
                        showPrompt(20);
                }
                else
                {
                    closeScreens(1);
                }
            }
        }
        else if (id == -32699)
        {
            // The chat mode row is stored and applied, then applyChatMode runs.
            byte mode = (byte) input.selectedIndex(-32626);

            if (command == -127 || command == -101)
            {
                if (mode != (model.chatMode))
                {
                    if (command == -127)
                    {
                        model.chatMode = mode;

                        save(1);
                        applySetting(262144);

                        command = 127;
                        model.applyChatMode();
                    }
                    else if (command == -101)
                        showPrompt(20);
                }
                else closeScreens(1);
            }
        }
        else if (id == -32695)
        {
            if (command == -127 || command == -101)
            {
                // Row 0 of -32627 means ask for the number; a change in it or in the stored number
                // is stored together.
                if (!model.remoteNumber.equals(input.getFieldText(-32658)) ||
                    model.askForNumber != (input.selectedIndex(-32627) == 0))
                {
                    if (command == -127)
                    {
                        model.remoteNumber = input.getFieldText(-32658);
                        model.askForNumber = (input.selectedIndex(-32627) == 0);

                        save(1);
                        applySetting(513);

                        new StringBuffer().append("Changed RemoteCall Options: RemoteNumber = ").append(model.remoteNumber)
                            .append(" | askForNumber = ").append(model.askForNumber).toString();

                        command = 127;
                    }
                    else if (command == -101)
                        showPrompt(20);
                }
                else closeScreens(1);
            }
        }
        else if (id == -32701)
        {
            // Get the type of the connection chosen
            int connection = input.selectedIndex(-32628);

            if (command == -127 || command == -101)
            {
                // The row is a language index. When it changes, cached images are dropped, screens
                // and commands reset, main and settings rebuilt with the language row selected,
                // and the language name saved last as setting 1.
                if (connection != model.languageIndex)
                {
                    // A new connection drops cached images, screens and commands, which are made
                    // again. Main and settings are rebuilt with the connection row selected, and
                    // the name is saved last.
                    if (command == -127)
                    {
                        model.languageIndex = connection;
                        model.setFlag(1025, true);
                        save(1);

                        // cachedImages is set to null before the garbage collection call.
                        model.cachedImages = null;

                        Util.gc(true);

                        model.setLanguage(model.languageIndex);
                        input.resetScreens();
                        input.initCommands();
                        view.buildMainScreen();

                        returnToMain(-32758, true);
                        view.buildSettings();
                        state.selectSetting(1048576);
                        showScreen(-32702);

                        command = 127;

                        model.saveSetting((short) 1, model.languageNames[model.languageIndex]);
                    }
                    else if (command == -101)
                        showPrompt(20);
                }
                else closeScreens(1);
            }
        }
        else if (id == -32685)
        {
            if (command == -53 || command == -127)
            {
                // Picking a backup asks dialog 8 with its name; its yes restores that row.
                int index = input.selectedIndex(-32685);

                String text = model.getString(499);

                showMessage(model.getString(111), new StringBuffer().append(text).append("\n").append(model.backupNames[index]).append(" ").append("(").append(model.getString(325)).append(")").append("\n").append("\n").append(model.getString(101)).toString(), 8);
            }
            if (command == -101)
            {
                // -101 leaves the backup list and asks dialog 11.
                input.popScreens(1);
                showPrompt(11);
            }
        }

        // Popup -32681 in form mode: -120 goes to the main screen, and -119 and -124 rebuild the
        // popup with false and true.
        if (input != null && input.isFormMode() && id == -32681)
        {
            if (command == -120)
            {
                view.buildMainScreen();
                showScreen(-32758);

                input.showCurrent();
            }
            if (command == -119)
            {
                view.buildPopup(false);
                showScreen(-32681);
                input.showCurrent();
            }
            if (command == -124)
            {
                view.buildPopup(true);
                showScreen(-32681);
                input.showCurrent();
            }
        }

        // -56 opens the popup in form mode and the canvas help otherwise.
        if (command == -56)
        {
            if (input != null && input.isFormMode())
            {
                view.buildPopup(false);
                showScreen(-32681);
            }
            else input.showHelp();
        }

        // -115 opens the credit menu from any screen.
        if (command == -115)
        {
            view.buildCreditMenu();
            showScreen(-32710);
        }

        // -124 closes one screen on any screen, after the screen handlers before this point have
        // run.
        if (command == -124)
        {
            closeScreens(1);
        }

        if (command == -100)
        {
            // -100 asks dialog 1 unless quickExit is set or the canvas is missing; in those cases
            // it exits at once.
            if (input != null && !state.quickExit)
            {
                showPrompt(1);
                return;
            }
            exitApp();
        }
    }

    /**
     * Handles the account screens: account kinds -32669, address lookup -32665, login -32668, the
     * account list -32670, account details -32667, field edit -32666 and post account entry
     * -32675. Accounts are String arrays read and written through Util.intField and setInt.
     * state.settingFields holds the account being edited or sent.
     */
    private void handleConfirmEvent(int command, int id)
    {
        if (id == -32669)
        {
            if (command == -128 || command == -53 || command == -127)
            {
                int index = input.selectedIndex(id);

                // The selected row is matched against the item rows recorded on state when the
                // kinds screen was built.
                if (index == state.accountItem)
                {
                    view.buildWaitScreen(model.getString(278), 0);
                    showScreen(-32684);

                    model.sendCommand(1031);
                }
                else if (index == state.smsItem)
                {
                    view.buildEmailLookup(false);

                    showScreen(-32665);
                }
                else if (index == state.mailItem)
                {
                    view.buildPostAccountEntry(null, false);
                    showScreen(-32675);
                }
            }

            if (command == -121 || command == -101)
            {
                input.pause();

                closeScreens(1);

                input.resume();
            }
        }
        else if (id == -32665)
        {
            if (command == -125)
            {
                String email = input.getFieldText(-32654);

                if (email.length() > 0)
                {
                    input.pause();
                    view.buildWaitScreen(model.getString(278), 0);
                    showScreen(-32684);
                    input.resume();

                    // The lookup request has kind 1 and carries the typed address as its only
                    // field.
                    String[] lookupFields = new String[1];
                    lookupFields[0] = input.getFieldText(-32654);

                    String[] request = CommSession.buildRequest((short) 0,
                        1, 0, lookupFields);

                    model.lookup(request);
                }
                else
                {
                    // Inform the user that no field is entered
                    showAlert(model.getString(458),
                        model.getString(445), AlertType.INFO);
                }
            }
            if (command == -101)
            {
                closeScreens(1);
                state.onResume();
            }
        }
        // Login box entries
        else if (id == -32668)
        {
            if (command == -125 || command == -127)
            {
                String username = input.getFieldText(-32653);
                String password = input.getFieldText(-32652);

                if (username.length() > 0 && password.length() > 0)
                {
                    // A password that is not a number is sent as -1 in slot 5; the user name goes
                    // into slot 4.
                    int numericPassword = -1;

                    try
                    {
                        numericPassword = Integer.parseInt(password);
                    }
                    catch (NumberFormatException e) { }

                    view.buildWaitScreen(model.getString(278), 0);
                    showScreen(-32684);

                    // settingFields is changed in place before it is sent.
                    state.settingFields[4] = username;

                    Util.setInt(state.settingFields, 5, numericPassword);

                    model.sendAccount(state.settingFields);
                }
            }
            if (command == -48)
            {
                view.buildWaitScreen(model.getString(278), 0);
                showScreen(-32684);
                // Slot 0 gives the account id and slot 2 the status, which go into the request
                // header.
                short accountId = (short) Util.intField(state.settingFields, 0);

                int status = Util.intField(state.settingFields, 2);

                // All 14 request slots are first set to 0. Then slot 0 takes settingFields[3].
                String[] args = new String[14];

                for (int i = 0; i < args.length; i++)
                {
                    Util.setInt(args, i, 0);
                }

                // Slot 0 of the request takes slot 3 of the account.
                args[0] = state.settingFields[3];

                String[] auth = CommSession.buildRequest(accountId, 4, status, args);

                model.sendAccount(auth);
            }
            if (command == -101)
            {
                input.popScreens(1);
            }
        }
        else if (id == -32670)
        {
            // -127 and -101 leave the list through applySetting(4194305).
            if (command == -127 || command == -101)
            {
                applySetting(4194305);
                return;
            }

            if (command == -68)
            {
                view.buildWaitScreen(model.getString(278), 0);
                showScreen(-32684);
                model.sendCommand(1047);
                model.setRefreshing(true);
                return;
            }

            // Rows: without any account, row 0 is the add row; with flag 2097153 a special row
            // comes next, and model.accounts follow.
            int index = input.selectedIndex(-32670);
            boolean hasAccount = model.hasAccount();

            if (!hasAccount && index == 0)
            {
                if (command == -128 || command == -53)
                {
                    view.buildAccountKinds(true);
                    showScreen(-32669);
                    return;
                }
                if (command == -106 || command == -104)
                {
                    showAlert(model.getString(421), model.getString(535), AlertType.INFO);
                }
                return;
            }

            // The special row is row 0 when accounts exist and row 1 when they do not.
            if (model.hasFlag(2097153) && (index == 0 && hasAccount || index == 1 && !hasAccount))
            {
                if (command == -128 || command == -53)
                {
                    state.showAccountInfo(model.getString(432), model.accountUrl, model.getString(400));
                    return;
                }
                if (command == -106 || command == -104)
                {
                    showAlert(model.getString(421), model.getString(535), AlertType.INFO);
                    return;
                }
                if (command == -52)
                {
                    showAlert(model.getString(421), model.getString(125), AlertType.INFO);
                    return;
                }
                if (command != -51)
                {
                    return;
                }
            }
            else
            {
                // accountIndex removes the rows before the accounts. For example, with accounts
                // and the flag set, row 1 reads account 0.
                int accountIndex = index;
                if (!hasAccount)
                {
                    accountIndex--;
                }
                if (model.hasFlag(2097153))
                {
                    accountIndex--;
                }

                String[] account = (String[]) model.accounts.elementAt(accountIndex);

                if (command == -128 || command == -53)
                {
                    state.showAccountInfo(model.accountTitle(Util.intField(account, 1)), CommSession.displayName(account),
                        model.describeAccount(account) + "\n" + "\n" + model.getString(39));
                    return;
                }
                // -106 edits the account with the screen for its kind: 4 details, 2 login, 16 post
                // account entry. Other kinds do nothing.
                if (command == -106)
                {
                    state.composeScreen = input.topId();

                    int kind = Util.intField(account, 1);
                    if (kind == 4)
                    {
                        view.buildAccountDetails(account, true);
                        showScreen(-32667);
                        return;
                    }
                    if (kind == 2)
                    {
                        view.buildLogin(account, true);
                        showScreen(-32668);
                        return;
                    }
                    if (kind == 16)
                    {
                        view.buildPostAccountEntry(account, true);
                        showScreen(-32675);
                    }
                    return;
                }
                // settingFields is set right after the prompt is asked, before the answer, so
                // dialog 21 deletes this account.
                if (command == -104)
                {
                    showPrompt(21);
                    state.settingFields = account;
                    return;
                }
                if (command == -52)
                {
                    // -52 resumes an account only when its status is 5, setting it to 0; otherwise
                    // the alert explains.
                    int status = Util.intField(account, 2);
                    if (status == 5)
                    {
                        view.buildWaitScreen(model.getString(278), 0);
                        showScreen(-32684);
                        Util.setInt(account, 2, 0);
                        model.sendAccount(account);
                        return;
                    }
                    showAlert(model.getString(421), model.getString(125), AlertType.INFO);
                    return;
                }
                if (command != -51)
                {
                    return;
                }

                // -51 sets status 5 unless it is already 5, 3 or 2, and those cases end in the
                // alert below.
                int status = Util.intField(account, 2);
                if (status != 5 && status != 3 && status != 2)
                {
                    view.buildWaitScreen(model.getString(278), 0);
                    showScreen(-32684);
                    Util.setInt(account, 2, 5);
                    model.sendAccount(account);
                    return;
                }
            }

            // Reached when the special row gets -51, or when -51 finds the status already set.
            showAlert(model.getString(421), model.getString(327), AlertType.INFO);
        }
        else if (id == -32667)
        {
            if (command == -128 || command == -53)
            {
                int index = input.selectedIndex(-32667);

                // The first entry is not editable
                if (index != 0)
                {
                    // The row picks which field of settingFields the edit screen -32666 shows.
                    view.buildAccountField(-32667, index, state.settingFields);
                    showScreen(-32666);
                }
            }

            if (command == -125 || command == -127)
            {
                view.buildWaitScreen(model.getString(278), 0);
                showScreen(-32684);

                model.sendAccount(state.settingFields);
            }

            // -124 needs nothing here because the end of handleDialogEvent closes the screen; -101
            // pops it.
            if (command == -124 || command == -101)
            {
                if (command == -101)
                    input.popScreens(1);
            }
        }
        else if (id == -32666)
        {
            handleTextKey(command);
        }
        else if (id == -32675)
        {
            if (command == -127)
            {
                // -127 sends the typed name as slot 4 of the kind 16 account.
                String number = input.getFieldText(-32653);

                input.pause();
                view.buildWaitScreen(model.getString(278), 0);
                showScreen(-32684);
                input.resume();

                String[] account = model.getAccount(16);
                account[4] = number;

                model.sendAccount(account);
            }
            else if (command == -125)
            {
                String general = input.getFieldText(-32640);
                String destination = input.getFieldText(-32653);

                // -125 needs both fields and looks them up first, with request kind 16.
                if (general.length() > 0 && destination.length() > 0)
                {
                    input.pause();

                    view.buildWaitScreen(model.getString(278), 0);
                    showScreen(-32684);
                    input.resume();

                    String[] values = new String[2];

                    values[0] = general;
                    values[1] = destination;

                    String[] request = CommSession.buildRequest((short) 0,
                        16, 0, values);
                    model.lookup(request);
                }
            }
        }
    }

    /**
     * Handles the post entry -32674, the timeline -32672 and a single post -32671. Replying to a
     * post starts a kind 3 message and adds the post's author, page[3], as a recipient, both in
     * currentMessage[1] and in the recipients table under the TWITT prefix.
     */
    private void handleFlaggedEvent(int command, int id)
    {
        if (id == -32674)
        {
            if (command == -90)
            {
                view.buildWaitScreen(model.getString(278), 0);
                showScreen(-32684);

                // The transfer is built from the kind 16 account's name, the stored PIN and the
                // typed text.
                Object[] transfer = CommSession.makeTransfer("0", 16, 0,
                    CommSession.newTagRow(2, CommSession.displayName(model.getAccount(16)), model.pin, 11),
                    input.getBoxText(-32674));

                model.sendTransfer(transfer);
            }
        }
        else if (id == -32672)
        {
            if (command == -54 || command == -55)
            {
                // -54 and -55 rebuild the timeline with the test newsLayout != 1, the opposite of
                // the test used when it opens from the main screen, and save with code 1.
                input.pause();
                input.popScreens(1);
                view.buildTimeline(model.newsLayout != 1);
                showScreen(-32672);
                input.resume();
                save(1);
                return;
            }

            // -70 opens a new post from the timeline inside a pause, recording the timeline as
            // composeScreen.
            if (command == -70)
            {
                input.pause();
                state.composeScreen = input.topId();
                view.buildPostEntry();
                showScreen(-32674);
                input.resume();
                return;
            }

            // && binds tighter than ||. -53 opens the entry in any layout, while -128 does only
            // when newsLayout is 0.
            if (model.newsLayout == 0 && command == -128 || command == -53)
            {
                int index = input.selectedIndex(-32672);

                if (index >= 0)
                {
                    // The timeline row indexes newsItems directly.
                    Object[] page = (Object[]) model.newsItems.elementAt(index);
                    view.buildPost(page);
                    showScreen(-32671);
                }
                return;
            }

            if (command == -68)
            {
                view.buildWaitScreen(model.getString(278), 0);
                showScreen(-32684);
                model.request(1048, (short) 0, false, null);
                return;
            }

            if (command == -69)
            {
                // Any row is accepted; with no selection the message opens without a recipient.
                state.composeScreen = input.topId();
                // The selected entry is added to currentMessage[1] after composeMessage has run.
                state.composeMessage(3, (byte) 3, state.toGroup);

                int index = input.selectedIndex(-32672);

                if (index >= 0)
                {
                    Object[] page = (Object[]) model.newsItems.elementAt(index);
                    ((Vector) state.currentMessage[1]).addElement(page[3]);
                    state.recipients.put(MessengerMidlet.TWITT + ((String[]) page[3])[0], ((String[]) page[3])[0]);
                }
            }
        }
        else if (id == -32671 && command == -69)
        {
            state.composeScreen = input.topId();
            state.composeMessage(3, (byte) 3, state.toGroup);

            // The post shown last is read back from the view, not from a list row.
            Object[] page = (Object[]) view.shownPost;
            ((Vector) state.currentMessage[1]).addElement(page[3]);
            state.recipients.put(MessengerMidlet.TWITT + ((String[]) page[3])[0], ((String[]) page[3])[0]);
        }
    }

    /**
     * Handles the mail screens: the folder list, search, account choice -32715, the send check
     * -32712, the reader -32722, folder naming, message options and the two text editors. Three
     * screens hand off to their own methods.
     */
    private void handleFormEvent(int command, int id)
    {
        // Folder list
        if (id == -32723)
        {
            // The folder list is handled in full here and returns, so the later screen tests do
            // not see it.
            int index = input.selectedIndex(-32723);

            // Rows before folderItemCount are not folders. Example: folderItemCount 2 maps row 0 to
            // -2 (new folder), row 1 to -1 (compose) and row 2 to folder 0.
            state.folderIndex = index - state.folderItemCount;

            if (command == -53 || command == -128)
            {
                // Below -1 means the new folder row and -1 the compose row; 0 and above open a
                // folder.
                if (state.folderIndex < -1)
                {
                    view.buildFolderName();
                    showScreen(-32718);
                }
                else if (state.folderIndex < 0)
                {
                    state.composeScreen = input.topId();
                    view.buildChannels(-32721, true, false, false);
                    showScreen(-32721);
                }
                else
                {
                    // Opening a folder resets to page 0 and requests it with 1045.
                    state.pageIndex = 0;
                    model.request(1045, (short) 0, true, null);
                }
            }

            if (command == -102 && !isBusy())
            {
                view.buildSearch();
                showScreen(-32714);
            }

            if (command == -106)
            {
                if (state.folderIndex < 0)
                {
                    showAlert(model.getString(348), model.getString(427), AlertType.INFO);
                }
                else
                {
                    view.buildFolderName();
                    // Renaming reuses the folder name screen, filled with entry 1 of the folder.
                    String[] folder = (String[]) model.folders.elementAt(state.folderIndex);
                    input.setFieldText(-32648, folder[1]);
                    showScreen(-32718);
                }
            }

            if (command == -68 && !isBusy())
            {
                view.buildWaitScreen(model.getString(278), 1026);
                showScreen(-32684);
                model.request(1048, (short) 0, true, null);
            }

            // The folder delete prompt is kind 16; its yes deletes the folder at folderIndex.
            if (command == -104)
            {
                if (state.folderIndex < 0)
                {
                    showAlert(model.getString(348), model.getString(427), AlertType.INFO);
                    return;
                }
                showPrompt(16);
            }
            return;
        }

        if (id == -32714)
        {
            if (command == -102)
            {
                view.buildWaitScreen(model.getString(278), 1030);
                showScreen(-32684);
                input.pause();

                query = input.getFieldText(-32650);
                // The search runs as a folder: currentFolder becomes a query row with id -1 and
                // searching is set.
                state.currentFolder = CommSession.makeQuery(-1, query, 0, 0);
                state.searching = true;

                // Old results are cleared before request 1046 fills them again.
                model.searchResults.removeAllElements();
                model.request(1046, (short) 0, false, null);
                input.resume();
            }
            return;
        }

        if (id == -32715)
        {
            if (command == -127)
            {
                String[] account;

                // Rows of -32620 before the last are saved accounts. The last row, or no list,
                // means a new name typed in -32646, of at least six characters and without "@".
                if (!input.isFree(-32620) && input.selectedIndex(-32620) != input.itemCount(-32620) - 1)
                {
                    account = (String[]) state.savedAccounts.elementAt(input.selectedIndex(-32620));
                }
                else
                {
                    String name = input.getFieldText(-32646);

                    if (name.length() < 6)
                    {
                        showAlert(model.getString(348), model.getString(222), AlertType.INFO);
                        return;
                    }
                    if (name.indexOf("@") != -1)
                    {
                        showAlert(model.getString(348), model.getString(113), AlertType.INFO);
                        return;
                    }

                    // A new account row is made from the name plus string 547.
                    account = CommSession.newTagRow(0, name + model.getString(547), "", 0);
                }

                input.pause();
                input.popScreens(1);
                view.buildWaitScreen(model.getString(278), 0);
                input.pushScreen(-32684);
                input.resume();

                model.addAccount(account);
            }
            if (command == -124)
            {
                input.popScreens(1);
            }
            return;
        }

        if (id == -32712)
        {
            if (command == -90)
            {
                // A message with no recipients is refused with an alert.
                if (((Vector) state.currentMessage[1]).size() == 0)
                {
                    showAlert(model.getString(348), model.getString(360), AlertType.INFO);
                    return;
                }

                // Slots 8 and 9 of currentMessage take field -32647, encoded, and the text of item
                // -32644.
                state.currentMessage[8] = Util.encode(input.getFieldText(-32647));
                state.currentMessage[9] = input.getItemText(-32644);

                // needsConfirm decides whether dialog 22 asks first. Otherwise the message is sent
                // at once and the three recipient tables are cleared.
                if (!CommSession.needsConfirm(state.currentMessage, model.getString(353)))
                {
                    // rebuilding is raised only while focusScreen unwinds to composeScreen.
                    state.rebuilding = true;
                    input.focusScreen(state.composeScreen);
                    state.rebuilding = false;

                    view.buildWaitScreen(model.getString(278), 0);
                    showScreen(-32684);

                    state.markOriginal();
                    model.send(state.currentMessage);

                    state.toRecipients.clear();
                    state.ccRecipients.clear();
                    state.bccRecipients.clear();
                    return;
                }

                showPrompt(22);
            }
            return;
        }

        // Notice view
        if (id == -32722)
        {
            // -75 and -74 step partIndex forward and back, and the part is then fetched or shown.
            if (command == -75)
            {
                state.partIndex++;
            }
            if (command == -74)
            {
                state.partIndex--;
            }

            if (command == -75 || command == -74)
            {
                // A page not loaded yet is fetched. fetchPage counts from 1 while pageOf
                // counts from 0, so page 0 is fetched as 1.
                if (model.pageOf((String) state.selectedMessage[7], state.partIndex) == null)
                {
                    // Page not loaded yet
                    view.buildWaitScreen(model.getString(278), 0);
                    showScreen(-32684);
                    model.fetchPage((String) state.selectedMessage[7], state.partIndex + 1);
                }
                else
                {
                    state.showMessagePart(-32722, state.partIndex);
                }
            }

            // -80 fills the details screen -32713 directly on the canvas with the message details.
            if (command == -80)
            {
                view.canvas.setScreenTitle(-32713, view.session.getString(77));
                view.canvas.appendItem(-32713, view.session.noticeDetails(state.selectedMessage));
                view.canvas.attachCommand(-32713, -124);
                showScreen(-32713);
            }

            // The reply commands -86, -88 and -87 use modes 2, 1 and 4 for prepareReply and
            // composeMessage.
            if (command == -86)
            {
                state.composeScreen = input.topId();
                state.currentMessage = model.createReply(state.selectedMessage);
                model.prepareReply(state.currentMessage, 2);
                state.composeMessage(2, MessengerMidlet.rowType(state.currentMessage), state.toGroup);
            }

            if (command == -88)
            {
                state.composeScreen = input.topId();
                state.currentMessage = model.createReply(state.selectedMessage);
                model.prepareReply(state.currentMessage, 1);
                state.composeMessage(1, MessengerMidlet.rowType(state.currentMessage), state.toGroup);
            }

            if (command == -87)
            {
                state.composeScreen = input.topId();
                state.currentMessage = model.createReply(state.selectedMessage);
                model.prepareReply(state.currentMessage, 4);
                state.composeMessage(4, MessengerMidlet.rowType(state.currentMessage), state.toGroup);
            }
            return;
        }

        // The folder choice, recipients and notice list screens are handled by their own methods.
        if (id == -32719)
        {
            handleFolderSelect(command);
            return;
        }

        if (id == -32725)
        {
            handleRecipientsCommand(command);
            return;
        }

        if (id == -32720)
        {
            handleNoticeListCommand(command);
            return;
        }

        if (id == -32718)
        {
            if (command == -105)
            {
                String name = input.getFieldText(-32648);

                // An empty folder name raises an alert and keeps the screen open.
                if (name.length() <= 0)
                {
                    showAlert(model.getString(348), model.getString(306), AlertType.INFO);
                    return;
                }

                input.pause();
                input.popScreens(1);
                view.buildWaitScreen(model.getString(278), 0);
                input.pushScreen(-32684);
                input.removeCommandFrom(-32684, -101);

                // A negative folderIndex means the name screen was opened for a new folder;
                // otherwise the folder at that index is renamed.
                if (state.folderIndex < 0)
                {
                    model.createFolder(name);
                }
                else
                {
                    String[] folder = (String[]) model.folders.elementAt(state.folderIndex);
                    model.renameFolder(Util.intField(folder, 0), name);
                }

                input.resume();
            }
        }
        else if (id == -32716)
        {
            handleOptionKey(command);
        }
        else if (id == -32717)
        {
            // -127 stores the text and redraws the message options -32716 from currentMessage
            // before popping the editor.
            if (command == -127)
            {
                state.currentMessage[8] = Util.encode(input.getFieldText(-32647));

                input.pause();
                input.clearItems(-32716);
                state.showMessageBody(-32716, state.currentMessage, model.messageType == 1);
                input.popScreens(1);
                input.resume();
            }
            if (command == -101)
            {
                input.popScreens(1);
            }
        }
        else if (id == -32724)
        {
            // The body editor -32724 writes slot 9 and redraws the options the same way.
            if (command == -127)
            {
                state.currentMessage[9] = input.getBoxText(-32724);

                input.pause();
                input.clearItems(-32716);
                state.showMessageBody(-32716, state.currentMessage, model.messageType == 1);
                input.popScreens(1);
                input.resume();
            }
            if (command == -101)
            {
                input.popScreens(1);
            }
        }
    }

    /**
     * Moves selectedMessage to the folder picked on -32719. The rows are counted over the same
     * filter the list uses, skipping folder id 2 and the current folder; while folderLocked is set
     * no row matches and nothing moves.
     */
    private void handleFolderSelect(int command)
    {
        if (command == -128 || command == -53)
        {
            input.pause();
            input.popScreens(1);
            view.buildWaitScreen(model.getString(278), 0);
            showScreen(-32684);
            input.resume();

            int index = input.selectedIndex(-32719);

            // current is the folder the message is in now.
            int current = Util.intField(state.currentFolder, 0);

            String[] target = null;
            int position = 0;

            // Only folders other than the current one are listed
            for (int i = 0; i < model.folders.size(); i++)
            {
                new StringBuffer().append("testing folder: ").append(i).toString();

                String[] folder = (String[]) model.folders.elementAt(i);
                int folderId = Util.intField(folder, 0);

                // For example, folders 1, 2, 3 and 4 with current 3 list 1 and 4, so row 1 is
                // folder 4.
                if (folderId != 2 && folderId != current && !state.folderLocked)
                {
                    if (position == index)
                    {
                        target = folder;
                    }
                    position++;
                }
            }

            // The move starts only when a row matched; the wait screen is already up.
            if (target != null)
            {
                model.moveMessage((String) state.selectedMessage[7], Util.intField(target, 0));
            }
        }

        if (command == -101)
        {
            input.popScreens(1);
        }
    }

    /**
     * Handles commands on the recipients screen -32725.
     */
    private void handleRecipientsCommand(int command)
    {
        if (command == -125)
        {
            // -125 builds the dropdown for the message type, type 1 and type 3 with their own
            // option bits, then loads and shows the recipients. Other types skip the build.
            if (model.messageType == 1)
            {
                view.buildRecipientPicker(model.getString(156), (byte) 3, 4, 102);
            }
            else if (model.messageType == 3)
            {
                view.buildRecipientPicker(model.getString(240), (byte) 3, 16, 70);
            }

            // The recipients are loaded and drawn into -32733 before it is pushed.
            state.loadRecipients();
            state.showRecipients(-32733);
            showScreen(-32733);
            return;
        }

        if (command == -90)
        {
            state.showSearchResults();
            return;
        }

        // -61 goes back to the dropdown when it exists.
        if (command == -61 && !input.isFree(-32733))
        {
            showScreen(-32733);
        }
    }

    /**
     * Handles the notice list -32720. Most commands first read the current item, and they alert
     * when no item is selected.
     */
    private void handleNoticeListCommand(int command)
    {
        // Selecting a notice opens it in the reader.
        if (command == -53 || command == -128)
        {
            // currentItem also sets messageIndex, which every branch below checks.
            state.selectedMessage = state.currentItem();

            if (state.messageIndex >= 0 && state.selectedMessage != null)
            {
                input.waiting = false;
                view.buildReader(state.selectedMessage);
                showScreen(-32722);
            }
            else
            {
                showAlert(model.getString(348), model.getString(393), AlertType.INFO);
            }
        }

        // Paging changes pageIndex before request 1045, as opening a folder sets page 0.
        if (command == -79)
        {
            if (!isBusy())
            {
                state.pageIndex = state.pageIndex + 1;
                model.request(1045, (short) 0, false, null);
            }
        }

        if (command == -78)
        {
            if (!isBusy())
            {
                state.pageIndex = state.pageIndex - 1;
                model.request(1045, (short) 0, false, null);
            }
        }

        // -88 replies with mode 1 to the current item.
        if (command == -88)
        {
            state.composeScreen = input.topId();
            state.selectedMessage = state.currentItem();

            if (state.messageIndex >= 0)
            {
                state.currentMessage = model.createReply(state.selectedMessage);
                model.prepareReply(state.currentMessage, 1);
                state.composeMessage(1, MessengerMidlet.rowType(state.currentMessage), false);
            }
            else
            {
                showAlert(model.getString(348), model.getString(393), AlertType.INFO);
            }
        }

        // -81 opens the folder choice for the current item.
        if (command == -81)
        {
            if (!isBusy())
            {
                state.selectedMessage = state.currentItem();

                if (state.messageIndex >= 0)
                {
                    view.buildFolderChoice(false);
                    showScreen(-32719);
                }
                else
                {
                    showAlert(model.getString(348), model.getString(393), AlertType.INFO);
                }
            }
        }

        // -104 asks dialog 18 to delete the current item.
        if (command == -104)
        {
            if (!isBusy())
            {
                state.selectedMessage = state.currentItem();

                if (state.messageIndex >= 0)
                {
                    showPrompt(18);
                }
                else
                {
                    showAlert(model.getString(348), model.getString(393), AlertType.INFO);
                }
            }
        }

        // -103 asks dialog 29 to delete the messages of the current item.
        if (command == -103)
        {
            if (!isBusy())
            {
                state.selectedMessage = state.currentItem();

                if (state.messageIndex >= 0)
                {
                    showPrompt(29);
                }
                else
                {
                    showAlert(model.getString(348), model.getString(393), AlertType.INFO);
                }
            }
        }

        // -87 replies with mode 4; composeScreen is not recorded for it.
        if (command == -87)
        {
            state.selectedMessage = state.currentItem();

            if (state.messageIndex >= 0)
            {
                state.currentMessage = model.createReply(state.selectedMessage);
                model.prepareReply(state.currentMessage, 4);
                state.composeMessage(4, MessengerMidlet.rowType(state.currentMessage), false);
            }
            else
            {
                showAlert(model.getString(348), model.getString(393), AlertType.INFO);
            }
        }

        if (command == -86)
        {
            state.composeScreen = input.topId();
            state.selectedMessage = state.currentItem();

            if (state.messageIndex >= 0)
            {
                state.currentMessage = model.createReply(state.selectedMessage);
                model.prepareReply(state.currentMessage, 2);
                state.composeMessage(2, MessengerMidlet.rowType(state.currentMessage), false);
            }
            else
            {
                showAlert(model.getString(348), model.getString(393), AlertType.INFO);
            }
        }

        if (command == -68)
        {
            if (!isBusy())
            {
                view.buildWaitScreen(model.getString(278), 1026);
                showScreen(-32684);
                model.request(1048, (short) 0, true, null);
            }
        }

        if (command == -77 || command == -76)
        {
            if (!isBusy())
            {
                state.markRead(-32720, command == -77);
            }
        }

        if (command == -91)
        {
            state.phoneIndex = -1;
            state.contactIndex = -1;
            state.composeScreen = input.topId();
            view.buildChannels(-32721, true, false, false);
            showScreen(-32721);
        }

        // -89 sends the current item again behind a wait screen tagged 1025.
        if (command == -89)
        {
            if (!isBusy())
            {
                state.composeScreen = input.topId();

                Object[] notice;

                if ((notice = state.currentItem()) != null)
                {
                    // Entry 6 is cleared before the send; entry 13 equal to 2 uses sendAgain
                    // instead of send.
                    notice[6] = "";

                    int kind = ((Integer) notice[13]).intValue();

                    view.buildWaitScreen(model.getString(278), 1025);
                    showScreen(-32684);

                    if (kind == 2)
                    {
                        model.sendAgain(notice);
                        return;
                    }

                    model.send(notice);
                }
                else
                {
                    showAlert(model.getString(348), model.getString(393), AlertType.INFO);
                }
            }
        }
    }

    /**
     * Handles the download and payment screens. processPayment works from paymentType and
     * paymentOption, and going back resets them: -124 on -32705 clears the type, and on -32704 it
     * clears the option and fields.
     */
    private void handleGroupEvent(int command, int id)
    {
        // Download menu
        if (id == -32710)
        {
            // The download menu is handled here and returns, whatever the command.
            int index = input.selectedIndex(-32710);

            if (command == -53 || command == -127)
            {
                if (!isBusy())
                {
                    switch (index)
                    {
                        // Row 0 starts a new payment with nothing chosen yet.
                        case 0:
                            state.paymentFields = new Vector();
                            state.paymentOption = -1;
                            state.paymentType = -1;
                            state.processPayment();
                            return;
                        case 1:
                            // Rows 1 and 2 download categories and items behind wait screens
                            // tagged 512 and 513.
                            view.buildWaitScreen(model.getString(278), 512);
                            showScreen(-32684);
                            model.downloadCategories();
                            return;
                        case 2:
                            view.buildWaitScreen(model.getString(278), 513);
                            showScreen(-32684);
                            model.downloadItems();
                            break;
                        default:
                            break;
                    }
                }
            }
            return;
        }

        // The category and item lists only react once their data has loaded.
        if (id == -32708 && state.categoriesLoaded)
        {
            int index = input.selectedIndex(-32708);

            if (command == -53 || command == -128)
            {
                view.buildPayment(model.categories[index]);
                showScreen(-32707);
            }
            return;
        }

        // The chosen row becomes paymentType and processPayment moves on to the next step.
        if (id == -32706 && state.itemsLoaded)
        {
            int index = input.selectedIndex(-32706);

            if (command == -53 || command == -127)
            {
                state.paymentType = index;
                state.processPayment();
            }
            return;
        }

        // The chosen row becomes paymentOption; help shows the third entry of the chosen type's
        // paymentInfo.
        if (id == -32705)
        {
            int index = input.selectedIndex(-32705);

            if (command == -53 || command == -127)
            {
                state.paymentOption = index;
                state.processPayment();
            }

            // command is set to 127 after showing help.
            if (command == -99)
            {
                showAlert(model.getString(373), model.paymentInfo[state.paymentType][2], AlertType.INFO);
                command = 127;
            }

            if (command == -124)
            {
                state.paymentType = -1;
            }
            return;
        }

        // -127 submits the payment, and help shows text from the chosen type and option in
        // paymentObj.
        if (id == -32704)
        {
            if (command == -127)
            {
                state.submitPayment();
            }

            if (command == -99)
            {
                showAlert(model.getString(373), model.paymentObj[state.paymentType][state.paymentOption][2][0][0][0], AlertType.INFO);
                command = 127;
            }

            // -124 clears the option and the collected fields so the option screen starts over.
            if (command == -124)
            {
                state.paymentOption = -1;
                state.paymentFields = new Vector();
            }
        }
        else if (id == -32703 && command == -127)
        {
            // Close screens until the download list is on top
            while (input.topId() != -32706)
            {
                input.popScreens(1);
            }
        }
    }

    /**
     * The wrappers below forward to the state object with the same arguments.
     */
    private void showAlert(String title, String body, AlertType type)
    {
        state.showAlert(title, body, type);
    }

    private void showScreen(int id)
    {
        state.showScreen(id);
    }

    /**
     * Busy means state.checkBlocked is true; the guarded branches do nothing then.
     */
    private boolean isBusy()
    {
        return state.checkBlocked();
    }

    private void showPrompt(int action)
    {
        state.showPrompt(action);
    }

    private void showMessage(String title, String body, int kind)
    {
        state.showDialog(title, body, kind);
    }

    /**
     * Closes count screens through state.goBack, while other places call input.popScreens
     * directly.
     */
    private void closeScreens(int count)
    {
        state.goBack(count);
    }

    /**
     * The codes used here are 1 after settings, 3 after contact changes and 6 after notice
     * changes.
     */
    private void save(int what)
    {
        state.saveState(what);
    }

    private void returnToMain(int id, boolean clear)
    {
        state.showPage(-32758, true);
    }

    /**
     * Exit runs through the state object, reached from dialog kind 1 or directly from -100.
     */
    private void exitApp()
    {
        state.exitApp();
    }

    /**
     * Applies a setting key through the state object after it has been stored.
     */
    private void applySetting(int setting)
    {
        state.applySetting(setting);
    }

    /**
     * Handles the message options screen -32716. contactIndex is set to -1 while the command runs,
     * so nothing reached from here sees a selected contact. It is put back at the end, since no
     * branch here returns early.
     */
    private void handleOptionKey(int command)
    {
        // The selected contact is kept to be restored after the command.
        int fallbackIndex = state.contactIndex;

        state.contactIndex = -1;

        if (command == -90)
        {
            if (((Vector) state.currentMessage[1]).size() == 0)
            {
                showAlert(model.getString(348),
                    model.getString(360), AlertType.INFO);
            }
            else
            {
                state.rebuilding = true;

                input.focusScreen(state.composeScreen);
                state.rebuilding = false;

                view.buildWaitScreen(model.getString(278), 0);
                showScreen(-32684);

                state.markOriginal();

                model.send(state.currentMessage);
            }
        }

        if (command == -63)
        {
            // Edit message
            view.buildSubjectEntry(true);
            input.setFieldText(-32647, (String) state.currentMessage[8]);
            showScreen(-32717);
        }

        if (command == -62)
        {
            // Edit subject
            view.buildCompose(-32724, model.messageType, -127, -101);
            input.setBoxText(-32724, (String) state.currentMessage[9]);

            showScreen(-32724);
        }

        int displayMode = 4;

        // Display mode 12 replaces 4 for type 5 messages when posting is on or an account of kind
        // 4 or 2 exists.
        if ((model.hasFlag(2097153) || model.hasAccount(4, true) || model.hasAccount(2, true))
            && model.messageType == 5)
        {
            displayMode = 12;
        }

        // -66, -65 and -64 open the dropdown for to, cc and bcc, with modes 6, 7 and 8.
        if (command == -66)
        {
            view.buildRecipientPicker(model.getString(211), (byte) 6, displayMode, 1);
            showScreen(-32733);

            // Each recipient kind keeps its own selection table, and recipients is pointed at it
            // before the fill.
            state.recipients = state.toRecipients;

            input.pause();
            state.showRecipients(-32733);
            input.resume();
        }

        if (command == -65)
        {
            view.buildRecipientPicker(model.getString(235), (byte) 7, displayMode, 1);
            showScreen(-32733);

            state.recipients = state.ccRecipients;

            input.pause();
            state.showRecipients(-32733);
            input.resume();
        }

        if (command == -64)
        {
            view.buildRecipientPicker(model.getString(65), (byte) 8, displayMode, 1);
            showScreen(-32733);

            state.recipients = state.bccRecipients;

            input.pause();
            state.showRecipients(-32733);
            input.resume();
        }

        // contactIndex gets back its value from the start of the call.
        state.contactIndex = fallbackIndex;
    }

    /**
     * Stores one edited account field from -32666 into settingFields at 3 + editFieldIndex. On
     * success the details list is refilled and the editor popped; on error an alert keeps it open.
     */
    private void handleTextKey(int command)
    {
        if (command == -127)
        {
            // Text id of an error message, -1 if the value was accepted
            int errorText = -1;

            // Edit field n is stored at settingFields[3 + n]. Example: field 6 goes to slot 9.
            switch (state.editFieldIndex)
            {
                case 0:
                case 3:
                case 4:
                case 5:
                case 8:
                case 9:
                case 10:
                case 11:
                    // For example, field 6 is stored at slot 9; text fields are copied as typed.
                    state.settingFields[3 + state.editFieldIndex] = input.getBoxText(-32666);
                break;

                // Field 1 is a choice stored as its row, and normalizeAccount then adjusts the
                // account.
                case 1:
                    {
                        int choice = input.selectedIndex(-32666);

                        Util.setInt(state.settingFields, 3 + state.editFieldIndex, choice);

                        CommSession.normalizeAccount(state.settingFields);
                    }
                break;

                // Field 2 must be a number; otherwise error text 268 is shown.
                case 2:
                    try
                    {
                        int value = Integer.parseInt(input.getBoxText(-32666));

                        Util.setInt(state.settingFields, 3 + state.editFieldIndex, value);
                    }
                    catch (NumberFormatException e)
                    {
                        errorText = 268;
                    }
                break;

                // Fields 6 and 12 are ports and must be 0 to 65535. For example, 70000 gives error
                // text 450, the same as non-numeric input.
                case 6:
                case 12:
                    try
                    {
                        // Port number
                        int port;

                        if ((port = Integer.parseInt(input.getBoxText(-32666))) >= 0 && port <= 65535)
                        {
                            Util.setInt(state.settingFields, 3 + state.editFieldIndex, port);
                            break;
                        }

                        errorText = 450;
                    }
                    catch (NumberFormatException e)
                    {
                        errorText = 450;
                    }
                break;

                // Field 7 maps row 0 to 3 and row 1 to 0; other rows keep the current value.
                case 7:
                    {
                        int value = Util.intField(state.settingFields, 3 + state.editFieldIndex);

                        int choice = input.selectedIndex(-32666);

                        if (choice == 0)
                        {
                            value = 3;
                        }
                        else if (choice == 1)
                        {
                            value = 0;
                        }

                        Util.setInt(state.settingFields, 3 + state.editFieldIndex, value);

                        CommSession.normalizeAccount(state.settingFields);
                    }
                break;

                // Field 13 maps rows 0 to 3 to the values 3, 0, 1 and 2; a higher row keeps the
                // current value.
                case 13:
                    {
                        int value = Util.intField(state.settingFields, 3 + state.editFieldIndex);

                        int choice = input.selectedIndex(-32666);

                        if (choice == 0)
                        {
                            value = 3;
                            Util.setInt(state.settingFields, 3 + state.editFieldIndex, value);
                            CommSession.normalizeAccount(state.settingFields);
                            break;
                        }
                        if (choice == 1)
                        {
                            value = 0;
                            Util.setInt(state.settingFields, 3 + state.editFieldIndex, value);
                            CommSession.normalizeAccount(state.settingFields);
                            break;
                        }
                        if (choice == 2)
                        {
                            value = 1;
                            Util.setInt(state.settingFields, 3 + state.editFieldIndex, value);
                            CommSession.normalizeAccount(state.settingFields);
                            break;
                        }
                        if (choice == 3)
                        {
                            value = 2;
                        }

                        Util.setInt(state.settingFields, 3 + state.editFieldIndex, value);

                        CommSession.normalizeAccount(state.settingFields);
                    }
                break;

                default:
                break;
            }

            // Any error leaves settingFields with the earlier fields as they were and the editor
            // open.
            if (errorText != -1)
            {
                showAlert(model.getString(421),
                    model.getString(errorText), AlertType.INFO);
                return;
            }

            // The details list is refilled only when it exists, and the editor is popped inside
            // the same pause.
            input.pause();

            // Refresh the list
            if (!input.isFree(-32667))
                state.showAccountDetails(-32667, state.settingFields);

            input.popScreens(1);
            input.resume();
        }
        else if (command == -101)
        {
            // Cancel edit
            input.popScreens(1);
        }
    }
}
