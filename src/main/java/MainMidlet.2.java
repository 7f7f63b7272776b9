import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet implements CommandListener
{
    public FormBuilder formBuilder;
    public AppState model;
    public Object settingsScreen;
    public Object addressScreen;
    public Object composeScreen;
    public Object backupChoice;
    public Object choiceScreen;
    public Object codeScreen;
    public Object currentItem2;
    public Object screen;
    public Object bookmarkScreen;
    public Object activeAlert;
    public Object messageDetailScreen;
    public Object friendScreen;
    public Object homeView;
    public Object contactsView;
    public Object categoryListScreen;
    public Object backScreen;
    public Object historyItem;
    public Object alertScreen;
    public Object infoAlert;
    public Command backCommand;
    public Command backCommand2;
    public Command cancelCommand2;
    public Command backCommand3;
    public Command refreshCommand;
    public Command connectCommand;
    public Command confirmCommand;
    /**
     * For these indexes and cursor positions, -1 means nothing is selected.
     */
    public int selectedIndex = -1;
    public int pendingIndex = -1;
    public int messengerIndex = -1;
    public int categoryIndex = -1;
    public int focusIndex = -1;
    public int cursorRow = -1;
    public Vector entries;
    public boolean busy = false;
    public Object[] currentRecord;
    public Object[] entryFields;
    public Vector activeAlerts;
    public boolean adding = false;
    public boolean modified = false;
    private boolean busy2 = false;
    private boolean cacheMode = false;
    /**
     * Reset to 0 when actions 770 and 256 finish.
     */
    private byte pendingAction = 0;
    /**
     * The age in days after which an account counts as overdue in action 256.
     */
    private static short overdueDays = 7;
    public boolean calling = false;
    public boolean askedOnce = false;
    public boolean refreshing = false;
    public boolean loading = false;
    public boolean reloadOnDone = false;
    public String[] columnLabels;
    public int pageIndex = 0;
    public int pageIndex2;
    public String lastQuery;

    /**
     * Called once per finished or progressing action. The action code is checked against each
     * switch below in turn. A code that breaks out of one switch still reaches the later switches
     * and falls to their default, and only a `return` ends the method early. The type of result
     * depends on the action code, and done tells whether the action has finished.
     */
    public final void onActionComplete(int action, short returnCode, boolean done, Object result) {
        new StringBuffer().append("handle action complete: 0x").append(Integer.toHexString(action)).append(" returnCode: ")
                .append(returnCode).append(" done: ").append(done).toString();
        switch (action) {
            case 770:
                formBuilder.beginUpdate();
                if (done) {
                    pendingAction = 0;
                    formBuilder.clearForm(alertScreen);
                    formBuilder.removeCommand(alertScreen, backCommand3);
                    String[] lines = (String[]) result;
                    String text;
                    // An empty array shows text 166. Otherwise the text is text 333, then a blank
                    // line, then one entry per line. For example, {"a","b"} gives text 333 +
                    // "\n\na\nb\n".
                    if (lines.length > 0) {
                        text = model.getText(333);
                        if (lines != null && lines.length > 0) {
                            text = new StringBuffer().append(text).append("\n\n").toString();
                            for (int n = 0; n < lines.length; n++) {
                                text = new StringBuffer().append(text).append(lines[n]).append("\n").toString();
                            }
                        }
                    } else {
                        text = model.getText(166);
                    }
                    formBuilder.appendItem(alertScreen, text);
                    formBuilder.addCommand(alertScreen, backCommand2);
                }
                // The level and show calls run even when done is false, so an unfinished action
                // still brings alertScreen to the front without changing its content.
                formBuilder.setLevel(1);
                formBuilder.show(alertScreen);
                formBuilder.endUpdate();
                break;
            // For these codes only the working flag is cleared, and only once the action is done.
            case 1281:
            case 1282:
            case 1283:
            case 1284:
            case 1285:
            case 1294:
                if (done) {
                    model.setWorking(false);
                }
                break;
            case 1286:
                if (done) {
                    formBuilder.beginUpdate();
                    backupChoice = createMenuForm(false, model.getFlag(128));
                    formBuilder.setLevel(3);
                    formBuilder.show(backupChoice);
                    formBuilder.endUpdate();
                }
                break;
            // Disconnects whether or not the action is done. Only the working flag waits for done.
            case 1287:
            case 1289:
                model.disconnect();
                if (done) {
                    model.setWorking(false);
                }
                break;
            case 1290:
                {
                    formBuilder.setLevel(1);
                    // The cast is unconditional, so result must be a non-null Boolean whether or
                    // not done is set. False shows an info alert, and true updates the commands.
                    Boolean accepted = (Boolean) result;
                    if (!accepted.booleanValue()) {
                        showAlert(model.getText(80), model.getText(81), AlertType.INFO);
                        break;
                    }
                    updateCommands(true);
                    break;
                }
            // alertScreen is replaced by a newly built form, so later cases that clear alertScreen
            // act on this new form.
            case 1291:
            case 1293:
                if (done) {
                    formBuilder.beginUpdate();
                    alertScreen = buildSimpleForm(model.getText(313), 0);
                    formBuilder.removeCommand(alertScreen, backCommand3);
                    formBuilder.addCommand(alertScreen, backCommand2);
                    formBuilder.setLevel(2);
                    showScreen(alertScreen);
                    formBuilder.endUpdate();
                }
                break;
            case 1295:
                if (done) {
                    formBuilder.beginUpdate();
                    alertScreen = buildSimpleForm(model.getText(350), 0);
                    formBuilder.removeCommand(alertScreen, backCommand3);
                    formBuilder.addCommand(alertScreen, backCommand2);
                    formBuilder.setLevel(2);
                    showScreen(alertScreen);
                    formBuilder.endUpdate();
                }
                break;
            default:
                break;
        }
        switch (action) {
            case 512:
                if (done) {
                    formBuilder.beginUpdate();
                    homeView = buildInfoScreen(model.infoLine, model.detailLine);
                    formBuilder.setLevel(1);
                    showScreen(homeView);
                    formBuilder.endUpdate();
                }
                break;
            case 513:
                if (done) {
                    formBuilder.beginUpdate();
                    contactsView = buildContactsScreen(model.contactGroups);
                    formBuilder.setLevel(1);
                    showScreen(contactsView);
                    formBuilder.endUpdate();
                }
                break;
            case 519:
                if (done) {
                    formBuilder.beginUpdate();
                    categoryListScreen = buildCategoryScreen(model.categoryName);
                    formBuilder.setLevel(1);
                    showScreen(categoryListScreen);
                    formBuilder.endUpdate();
                }
                break;
            // This case does not call beginUpdate or endUpdate. It starts a fresh entries vector
            // and clears the focus and category selections to -1.
            case 520:
                if (done) {
                    backScreen = buildTextScreen(model.hostName);
                    showScreen(backScreen);
                    this.entries = new Vector();
                    focusIndex = -1;
                    categoryIndex = -1;
                }
                break;
            default:
                break;
        }
        switch (action) {
            case 1025:
                if (done) {
                    formBuilder.beginUpdate();
                    String subjectText = getSubjectText((Object[]) result);
                    String text = new StringBuffer().append(model.getText(84)).append("\n").append(subjectText).toString();
                    formBuilder.clearForm(alertScreen);
                    formBuilder.appendItem(alertScreen, text);
                    formBuilder.removeCommand(alertScreen, backCommand3);
                    formBuilder.addCommand(alertScreen, backCommand2);
                    formBuilder.endUpdate();
                }
                break;
            // Layout of result: [0] short[] of entry states or null, [1] and [2] Short counts
            // (shown with [2] first), [3] String, [4] subject array or null. In states, 768 marks
            // an unchanged entry. For example, states {768, 5, 768, 9} gives changedCount 2, and
            // the changed line appears only when that count is above zero.
            case 1028:
                if (done) {
                    Object[] fields = (Object[]) result;
                    int changedCount = 0;
                    if (fields[0] != null) {
                        short[] states = (short[]) fields[0];
                        // 768 marks an entry without changes
                        for (int n = 0; n < states.length; n++) {
                            if (states[n] != 768) {
                                changedCount++;
                            }
                        }
                    }
                    String subjectText = "";
                    if (fields[4] != null) {
                        subjectText = getSubjectText((Object[]) fields[4]);
                    }
                    String text = new StringBuffer().append(model.getText(84)).append("\n").append(subjectText).append("\n").append("\n")
                            .append(model.getText(412)).append(" ").append(((Short) fields[2]).shortValue()).append("\n")
                            .append(model.getText(50)).append(" ").append(((Short) fields[1]).shortValue()).append("\n")
                            .append(model.getText(405)).append(" ").append((String) fields[3]).append("\n").append("\n")
                            .toString();
                    if (changedCount > 0) {
                        text = new StringBuffer().append(text).append(model.getText(67)).append(" ").append(changedCount).append("\n")
                                .append("\n").toString();
                    }
                    formBuilder.clearForm(alertScreen);
                    formBuilder.appendItem(alertScreen, text);
                    formBuilder.removeCommand(alertScreen, backCommand3);
                    formBuilder.addCommand(alertScreen, backCommand2);
                }
                break;
            // Same layout as 1028 but without the subject. Here fields[0] must not be null,
            // because its length is read directly.
            case 1029:
                if (done) {
                    Object[] fields = (Object[]) result;
                    int changedCount = 0;
                    short[] states = (short[]) fields[0];
                    for (int n = 0; n < states.length; n++) {
                        if (states[n] != 768) {
                            changedCount++;
                        }
                    }
                    String text = new StringBuffer().append(model.getText(412)).append(" ").append(((Short) fields[2]).shortValue())
                            .append("\n").append(model.getText(50)).append(" ").append(((Short) fields[1]).shortValue())
                            .append("\n").append(model.getText(405)).append(" ").append((String) fields[3]).append("\n")
                            .append("\n").toString();
                    if (changedCount > 0) {
                        text = new StringBuffer().append(text).append(model.getText(67)).append(" ").append(changedCount).append("\n")
                                .append("\n").toString();
                    }
                    formBuilder.clearForm(alertScreen);
                    formBuilder.appendItem(alertScreen, text);
                    formBuilder.removeCommand(alertScreen, backCommand3);
                    formBuilder.addCommand(alertScreen, backCommand2);
                }
                break;
            case 1031:
                if (done) {
                    Vector vector = (Vector) result;
                    for (int n = 0; n < vector.size(); n++) {
                        String[] entry;
                        // The first entry whose int field 3 equals 10 selects that id and returns
                        // from the whole method, so none of the later switches run. The follow-up
                        // is tried in order: askedOnce starts action 3, else calling runs option
                        // 4194305, else a sync is requested with reloadOnDone set.
                        if (AppState.getIntField(entry = (String[]) vector.elementAt(n), 3) == 10) {
                            model.setFlag(2097153, true);
                            model.selectedId = entry[0];
                            setState(1);
                            formBuilder.setLevel(1);
                            if (askedOnce) {
                                startAction(3, (byte) 2, false, false);
                                return;
                            }
                            if (calling) {
                                handleOption(4194305);
                                return;
                            }
                            reloadOnDone = true;
                            model.requestSync();
                            return;
                        }
                    }
                    formBuilder.setLevel(1);
                    friendScreen = buildFriendScreen(false, true, (Vector) result);
                    showScreen(friendScreen);
                }
                break;
            // This is the reverse of 1031. When done it runs the same follow-up chain, and when
            // not done it builds the friend screen from result, which must then be a Vector.
            case 1032:
                formBuilder.setLevel(1);
                if (done) {
                    if (askedOnce) {
                        startAction(3, (byte) 2, false, false);
                        break;
                    }
                    if (calling) {
                        handleOption(4194305);
                        break;
                    }
                    reloadOnDone = true;
                    model.requestSync();
                    break;
                }
                friendScreen = buildFriendScreen(true, true, (Vector) result);
                showScreen(friendScreen);
                break;
            case 1033:
                if (done) {
                    formBuilder.beginUpdate();
                    formBuilder.clearForm(alertScreen);
                    Object[] fields = (Object[]) result;
                    String text = new StringBuffer().append(model.getText(84)).append("\n").append(model.getText(223)).append(":")
                            .append(" ").append(fields[8]).append("\n").append("\n").append(AppState.truncate((String) fields[9], 50))
                            .toString();
                    formBuilder.appendItem(alertScreen, text);
                    formBuilder.removeCommand(alertScreen, backCommand3);
                    formBuilder.addCommand(alertScreen, backCommand2);
                    formBuilder.endUpdate();
                    // entryFields is cleared only after the text from this result has been shown.
                    entryFields = null;
                }
                break;
            // currentRecord is removed from all three lists whichever one holds it. The screen is
            // refreshed here only when reloadColumns returns false.
            case 1040:
                if (done) {
                    model.recordList.removeElement(currentRecord);
                    model.queuedList.removeElement(currentRecord);
                    model.archiveList.removeElement(currentRecord);
                    currentRecord = null;
                    if (!model.reloadColumns(columnLabels)) {
                        refreshScreen();
                        formBuilder.setLevel(1);
                    }
                }
                break;
            case 1041:
                if (done) {
                    // In record mode 1 the record moves from the archive list back into the record
                    // list. In any other mode it only leaves the record list.
                    if (model.recordMode == 1) {
                        model.archiveList.removeElement(currentRecord);
                        model.insertEntry(model.recordList, currentRecord);
                    } else {
                        model.recordList.removeElement(currentRecord);
                    }
                    if (!model.reloadColumns(columnLabels)) {
                        refreshScreen();
                        formBuilder.setLevel(1);
                    }
                    setState(5);
                    break;
                }
                formBuilder.setLevel(1);
                break;
            case 1042:
                if (done) {
                    formBuilder.beginUpdate();
                    int count = ((Integer) result).intValue();
                    if (activeAlert != null) {
                        dismiss(activeAlert);
                    }
                    String text = new StringBuffer().append(count).append(" ").append(model.getText(334)).toString();
                    if (count > 0) {
                        formBuilder.closeProgress();
                        if (hasUnsavedChanges()) {
                            // If the info alert is already on screen its text is updated in place
                            // rather than stacking a second alert. A new alert is added to
                            // activeAlerts, which is created on first use.
                            if (formBuilder.getCurrent() == infoAlert) {
                                formBuilder.setAlertText(infoAlert, text);
                            } else {
                                infoAlert = formBuilder.createAlert(model.getText(41), text, AlertType.INFO);
                                if (canGoBack()) {
                                    formBuilder.addCommand(infoAlert, confirmCommand);
                                }
                                if (activeAlerts == null) {
                                    activeAlerts = new Vector();
                                }
                                activeAlerts.addElement(infoAlert);
                                formBuilder.show(infoAlert);
                            }
                        }
                    }
                    refreshScreen();
                    formBuilder.endUpdate();
                }
                break;
            case 1043:
                formBuilder.beginUpdate();
                showDetail(messageDetailScreen, pageIndex2);
                formBuilder.setLevel(1);
                formBuilder.endUpdate();
                break;
            // Clears the record list and reloads rows from 0 to 40. refreshing stays true until
            // action 32780 clears it.
            case 1044:
                formBuilder.removeCommand(alertScreen, backCommand3);
                refreshing = true;
                model.recordList.removeAllElements();
                model.loadRange(0, 40, 1);
                break;
            case 1045:
                loadPage(cursorRow, pageIndex);
                break;
            case 1046:
                model.search(lastQuery, 0, 20);
                break;
            // State 4 is set whether or not the action is done. Only the level reset depends on
            // done.
            case 32776:
            case 32777:
                if (activeAlert != null) {
                    formBuilder.beginUpdate();
                    dismiss(activeAlert);
                    formBuilder.endUpdate();
                }
                setState(4);
                if (done) {
                    formBuilder.setLevel(1);
                }
                break;
            // Return code 1283 opens screen 17 and breaks before the alert dismissal and
            // setState(4).
            case 32778:
                if (returnCode == 1283) {
                    formBuilder.beginUpdate();
                    formBuilder.setLevel(1);
                    openScreen(17);
                    formBuilder.endUpdate();
                    break;
                }
                if (activeAlert != null) {
                    formBuilder.beginUpdate();
                    dismiss(activeAlert);
                    formBuilder.endUpdate();
                }
                if (done) {
                    formBuilder.setLevel(1);
                }
                setState(4);
                break;
            // Each queued record that has flag bit 0x20 set or a value of 2 in field 13 adds one
            // to extraCount. That count is added to int fields 2 and 3 of every group whose field
            // 0 is 2. For example, 3 such records turn a group with fields 2 and 3 of 5 and 7 into
            // 8 and 10.
            case 32779:
                if (done) {
                    Vector vector = (Vector) result;
                    int extraCount = 0;
                    Enumeration records = model.queuedList.elements();
                    while (records.hasMoreElements()) {
                        Object[] record = (Object[]) records.nextElement();
                        if ((model.getRecordFlags(record) & 0x20) == 0 && ((Integer) record[13]).intValue() != 2) {
                            continue;
                        }
                        extraCount++;
                    }
                    Enumeration groups = vector.elements();
                    while (groups.hasMoreElements()) {
                        String[] group;
                        if (AppState.getIntField(group = (String[]) groups.nextElement(), 0) == 2) {
                            AppState.setIntField(group, 2, AppState.getIntField(group, 2) + extraCount);
                            AppState.setIntField(group, 3, AppState.getIntField(group, 3) + extraCount);
                        }
                    }
                    // groupList is rebuilt from the adjusted result through insertEntry, so its
                    // order follows insertEntry and not the order of the incoming vector.
                    model.groupList.removeAllElements();
                    for (int n = 0; n < vector.size(); n++) {
                        String[] group = (String[]) vector.elementAt(n);
                        model.insertEntry(model.groupList, group);
                    }
                    formBuilder.beginUpdate();
                    if (activeAlert != null) {
                        dismiss(activeAlert);
                    }
                    refreshView(currentItem2);
                    formBuilder.endUpdate();
                    // reloadOnDone is set by 1031 or 1032 before requestSync. It is consumed once
                    // here to show the status screen after the sync completes.
                    if (reloadOnDone) {
                        reloadOnDone = false;
                        formBuilder.setLevel(1);
                        activeAlert = createStatusScreen();
                        showScreen(activeAlert);
                    }
                    setState(4);
                }
                break;
            case 32780:
                loading = false;
                refreshing = false;
                formBuilder.setLevel(1);
                break;
            default:
                break;
        }
        switch (action) {
            case 256:
                // When offline, the client is re-enabled and action 32775 is dispatched before
                // startClient, so the resume in 32775 comes before the new start.
                if (done) {
                    if (!AppInfo.online) {
                        model.client.setEnabled(true);
                        model.dispatchAction(32775, (short) 0, true, null);
                        model.startClient();
                    }
                    pendingAction = 0;
                    String text = new StringBuffer().append(model.getText(283)).append("\n").append("\n").toString();
                    String note = (String) result;
                    cacheMode = false;
                    // The loop stops at the first overdue account, so cacheMode is true when at
                    // least one account qualifies.
                    for (int n = 0; n < model.accounts.size() && !cacheMode; n++) {
                        // an account counts as overdue when it has no timestamp or is older than overdueDays days
                        if ((model.getAccountFlags((String[]) model.accounts.elementAt(n)) & 3) == 0
                                && (((String[]) model.accounts.elementAt(n))[5].length() <= 0
                                || Long.parseLong(((String[]) model.accounts.elementAt(n))[5]) + 86400000L * overdueDays
                                < System.currentTimeMillis())) {
                            cacheMode = true;
                        }
                    }
                    formBuilder.clearForm(alertScreen);
                    formBuilder.removeCommand(alertScreen, backCommand3);
                    if (model.peerName != "self") {
                        formBuilder.addCommand(alertScreen, connectCommand);
                    }
                    int size = model.accounts.size();
                    for (int n = 0; n < size; n++) {
                        text = new StringBuffer().append(text).append(((String[]) model.accounts.elementAt(n))[0])
                                .append("\n").toString();
                    }
                    if (note.length() > 0) {
                        text = new StringBuffer().append(text).append("\n").append(model.getText(235)).append(" ").append(note)
                                .append("\n").append("\n").toString();
                    }
                    formBuilder.appendItem(alertScreen, text);
                    // `&&` binds tighter than `||`, so this reads as (busy2 and fewer than 500
                    // conversations) or cacheMode or adding. In that case the form gets
                    // backCommand and is not shown here. Otherwise it gets backCommand2 and is
                    // shown only when busy2 is set.
                    if (busy2 && model.conversations.size() < 500 || cacheMode || adding) {
                        formBuilder.addCommand(alertScreen, backCommand);
                        break;
                    }
                    formBuilder.addCommand(alertScreen, backCommand2);
                    if (busy2) {
                        formBuilder.setLevel(2);
                        showScreen(alertScreen);
                    }
                }
                break;
            case 257:
                // A finished action replaces the form text only when busy is false. In every other
                // case, including done while busy, busy is reset instead.
                if (done && !busy) {
                    formBuilder.clearForm(alertScreen);
                    formBuilder.removeCommand(alertScreen, backCommand3);
                    formBuilder.appendItem(alertScreen, model.getText(197));
                    formBuilder.addCommand(alertScreen, backCommand2);
                    break;
                }
                busy = false;
                break;
            case 260:
                if (done) {
                    formBuilder.clearForm(alertScreen);
                    formBuilder.removeCommand(alertScreen, backCommand3);
                    Object[] fields = (Object[]) result;
                    String status = (String) fields[1];
                    String altStatus = (String) fields[2];
                    String extra = (String) fields[3];
                    String[] details = (String[]) fields[4];
                    // selectedIndex must be a valid index into conversations here, because -1
                    // makes Vector.elementAt throw. Text 302 is used for a group conversation when
                    // pendingIndex is negative, and text 20 in every other case.
                    int textId = model.isGroupConversation((String[][][]) model.conversations.elementAt(selectedIndex)) && pendingIndex < 0 ? 302 : 20;
                    // modified swaps in altStatus as the main line. The extra altStatus block is
                    // added only when not compact, not modified, and altName is not empty.
                    String text = new StringBuffer().append(model.getText(textId)).append("\n").append(modified ? altStatus : status).append("\n")
                            .append("\n")
                            .append(!model.compactMode && !modified && model.altName.length() != 0
                            ? new StringBuffer().append(model.getText(394)).append("\n").append(altStatus).append("\n").append("\n")
                            .toString() : "").toString();
                    if (extra.length() > 0 && !modified) {
                        text = new StringBuffer().append(text).append(model.getText(323)).append("\n").append(extra).append("\n")
                                .append("\n").append(model.getText(209)).append("\n").append("\n").toString();
                    }
                    if (details.length > 0) {
                        String detailText = "";
                        for (int n = 0; n < details.length; n++) {
                            detailText = new StringBuffer().append(detailText).append(details[n]).append("\n").toString();
                        }
                        text = new StringBuffer().append(text).append(model.getText(384)).append("\n").append(detailText).append("\n")
                                .append("\n").toString();
                    }
                    formBuilder.appendItem(alertScreen, text);
                    formBuilder.addCommand(alertScreen, backCommand2);
                    // modified affects only one status message and is cleared once that message is
                    // built.
                    modified = false;
                    new StringBuffer().append("switch status message to: ").append(text).toString();
                }
                break;
            case 32775:
                if (done) {
                    // shutdownWithCode runs before the client resumes.
                    shutdownWithCode(20000);
                    model.client.resume();
                }
                break;
            default:
                break;
        }
        switch (action) {
            case 1536:
                if (done) {
                    model.reload();
                }
                break;
            case 1537:
                if (done) {
                    formBuilder.clearForm(alertScreen);
                    formBuilder.removeCommand(alertScreen, backCommand3);
                    formBuilder.addCommand(alertScreen, backCommand2);
                    formBuilder.appendItem(alertScreen, model.getText(312));
                }
                break;
            case 1539:
                if (done) {
                    // historyItems must not be null here. An empty history shows an info alert
                    // instead of the history screen.
                    if (model.historyItems.length > 0) {
                        historyItem = buildHistoryScreen(model.historyTitle, model.historyLabels, model.historyFilter);
                        if (model.viewMode == 2) {
                            formBuilder.removeCommand(historyItem, backCommand2);
                            formBuilder.addCommand(historyItem, backCommand3);
                        }
                        formBuilder.setLevel(1);
                        showScreen(historyItem);
                        break;
                    }
                    formBuilder.setLevel(1);
                    showAlert(model.getText(41), model.getText(72), AlertType.INFO);
                }
                break;
            case 1540:
                if (done) {
                    formBuilder.beginUpdate();
                    formBuilder.setLevel(1);
                    alertScreen = buildSimpleForm(model.getText(351), 0);
                    formBuilder.removeCommand(alertScreen, backCommand3);
                    // In view mode 2 the default screen is shown and the newly built form is not
                    // displayed.
                    if (model.viewMode == 2) {
                        formBuilder.setLevel(1);
                        showDefaultScreen();
                    } else {
                        formBuilder.addCommand(alertScreen, backCommand2);
                        refreshMenu();
                        formBuilder.setLevel(1);
                        formBuilder.show(alertScreen);
                    }
                    formBuilder.endUpdate();
                }
                break;
            case 1541:
                formBuilder.beginUpdate();
                formBuilder.setLevel(1);
                if (model.historyItems != null && model.historyItems.length != 0) {
                    openScreen(11);
                } else {
                    showDefaultScreen();
                }
                formBuilder.endUpdate();
                break;
            case 1542:
                model.sendRequest((short) 0, null, null, null, null, null);
                break;
            default:
                break;
        }
        switch (action) {
            case 32769:
                if (done) {
                    formBuilder.setLevel(1);
                } else {
                    // An unfinished action with return code 1283 returns at once and skips
                    // checkDaily and setState(3). Codes 1282 and 1281 show an error with the code
                    // appended, for example "... (1282)". Code 1284 shows an info alert, and any
                    // other code shows no alert.
                    if (returnCode == 1283) {
                        return;
                    }
                    formBuilder.setLevel(1);
                    if (returnCode == 1282) {
                        showAlert(model.getText(358),
                                new StringBuffer().append(model.getText(92)).append(" ").append("(").append(returnCode).append(")")
                                .toString(), AlertType.ERROR);
                    } else if (returnCode == 1281) {
                        showAlert(model.getText(358),
                                new StringBuffer().append(model.getText(253)).append(" ").append("(").append(returnCode).append(")")
                                .toString(), AlertType.ERROR);
                    } else if (returnCode == 1284) {
                        showAlert(model.getText(41), model.getText(123), AlertType.INFO);
                    }
                }
                checkDaily();
                setState(3);
                break;
            default:
                break;
        }
        switch (action) {
            case 32771:
                {
                    boolean confirmed;
                    // In `done & AppInfo.online == model.getFlag(129)` the `==` binds tighter than
                    // `&`, so this is true only when done is true and flag 129 already equals
                    // AppInfo.online. The non-short-circuit `&` calls getFlag even when done is
                    // false.
                    if (confirmed = done & AppInfo.online == model.getFlag(129)) {
                        model.setFlag(129, AppInfo.online);
                        model.setFlag(16385, true);
                        setState(1);
                        formBuilder.setLevel(1);
                        handleOption(129);
                        // Setting 273 is sent as 1 when online and 0 when offline.
                        model.sendSetting((short) 273, (byte) (AppInfo.online ? 1 : 0));
                        return;
                    }
                    formBuilder.removeCommand(alertScreen, backCommand3);
                    formBuilder.addCommand(alertScreen, backCommand2);
                    formBuilder.clearForm(alertScreen);
                    formBuilder.appendItem(alertScreen, model.getText(90));
                    return;
                }
            case 32772:
                {
                    boolean confirmed;
                    // Same test as in 32771 but without resetting flag 129. Level 2 and the daily
                    // check follow either way.
                    if (confirmed = done & AppInfo.online == model.getFlag(129)) {
                        model.setFlag(16385, true);
                        setState(1);
                        model.sendSetting((short) 273, (byte) (AppInfo.online ? 1 : 0));
                    }
                    formBuilder.setLevel(2);
                    checkDaily();
                    return;
                }
            case 32773:
                model.disconnect();
                // The two-second sleep blocks the thread that delivered this callback until the
                // reconnect starts.
                AppState.sleep(2000L);
                model.reconnect(2, true);
                break;
            // Runs only while connected. done becomes the new online state, and the method returns
            // so nothing after this switch runs.
            case 32774:
                if (model.isConnected()) {
                    model.disconnect();
                    AppState.sleep(2000L);
                    AppInfo.online = done;
                    model.reconnect(1, done);
                    return;
                }
                break;
            default:
                break;
        }
    }
}
