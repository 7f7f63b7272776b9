/*
 * Turns each incoming event into a four-slot queue entry and starts a new thread for it. Each
 * thread runs run, which takes the oldest entry and passes its code, status, success flag and data
 * to eight handler methods in a fixed order. Each handler switches on the event code and ignores
 * codes it does not list, so one code can act in more than one handler, as 28680 does in
 * handleResult and handleControl. The handlers change the shared CommSession, call back into
 * MessengerMidlet and its composer, and rearrange the UiCanvas screen stack, mostly inside a pause
 * and resume pair.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;

/**
 * Queues incoming events and handles each one on its own thread,
 * updating the screens and the session state.
 */
public final class FrameDispatcher implements Runnable {

    /**
     * Set by event 1048 just before the bulk fetch is sent; the next successful 1042 sees it, pops
     * one extra screen and clears it again.
     */
    private boolean refreshPending = false;
    private MessengerMidlet midlet;
    private CommSession state;
    private PacketLink connection;
    UiCanvas screen;

    /**
     * Keeps the four collaborators for the handlers to share; the queue is not created here but on
     * the first enqueue.
     */
    public FrameDispatcher(MessengerMidlet midlet, CommSession state,
			   PacketLink connection, UiCanvas screen) {
        this.midlet = midlet;
        this.state = state;
        this.connection = connection;
        this.screen = screen;
    }

    // events waiting to be handled
    private Vector queue = null;

    /**
     * Appends the event and starts exactly one new thread for it, so there are as many threads as
     * queued events; that thread takes the oldest entry, which may be another event's. The method
     * is synchronized, so the lazy creation of queue and the append cannot interleave between
     * callers. Thread.setPriority throws IllegalArgumentException for a value outside MIN_PRIORITY
     * to MAX_PRIORITY, and then no thread starts for the appended entry.
     */
    public final synchronized void enqueue(int eventCode, short statusCode,
					   boolean success, Object data,
					   int priority) {

        // Created lazily, so run also has to handle a null queue.
        if (queue == null) {
            queue = new Vector();
        }
	// Layout read back in run: [0] Integer eventCode, [1] Short statusCode, [2] Boolean success, [3] data as
	// given, possibly null.
	Object[] entry = new Object[] { new Integer(eventCode),
					new Short(statusCode),
				        new Boolean(success),
				        data };
        queue.addElement(entry);
	// The thread runs this dispatcher's run method, not code tied to the entry just added.
	Thread t = new Thread(this);
	t.setPriority(priority);
	t.start();
    }

    // set while an event is being taken from the queue
    private volatile boolean busy = false;

    /**
     * Polls busy every 100 ms inside this synchronized method, then claims the turn by setting
     * busy. Because busy is volatile, run can clear it outside any lock and this loop still sees
     * the change.
     */
    private synchronized void acquire() {
	while (busy) {
	    Util.sleep(100L);
	}
	busy = true;
    }

    /**
     * Takes the head of the queue while holding the busy turn and gives the turn back as soon as
     * the entry is removed, so the handlers of different events can run at the same time. An
     * exception thrown by any handler, such as a ClassCastException from data of the wrong type,
     * ends only this thread, and the later handlers for that event do not run.
     */
    public final void run() {
        try {
	    acquire();
	    if (queue == null || queue.size() <= 0) {
		return;
	    }

	    // The read and the removal happen while this thread holds busy, so two threads cannot take
	    // the same head entry.
	    Object[] entry = (Object[])queue.elementAt(0);
	    queue.removeElementAt(0);
	    busy = false;
	    int eventCode = ((Integer)entry[0]).intValue();
	    short statusCode = ((Short)entry[1]).shortValue();
	    boolean success = ((Boolean)entry[2]).booleanValue();
	    Object data = entry[3];

	    // The order of these calls matters where codes overlap. For 28680, handleResult pops a
	    // screen and saves state before handleControl sleeps 15 s and fires the timer.
	    handleSession(eventCode, success, data);
	    handleInfo(eventCode, success);
	    handleResult(eventCode, statusCode, success, data);
	    handleStatus(eventCode, success, data);
	    handleSync(eventCode, success);
	    handleMode(eventCode, success);
	    handleControl(eventCode, statusCode, success, data);
	    handleFile(eventCode, statusCode, success, data);
	} catch (RuntimeException e) {
	    // a failing event is dropped
	}
    }

    /**
     * Handles session events. Most successful codes just advance the stage, and the others rebuild
     * a code-sent or wait screen, or switch the midlet online.
     */
    private void handleSession(int eventCode, boolean success, Object data) {
        switch (eventCode) {
	case 1281:
	case 1282:
	case 1283:
	case 1284:
	case 1285:
	case 1294:
	    if (success) {
		// The stage moves forward only on success; a failed event here leaves the session
		// unchanged.
		state.nextStage(false);
	    }
	    break;
	case 1286:
	    if (success) {
		screen.pause();
		midlet.composer.buildCodeSent(false, state.hasFlag(128));
		// Three screens are removed before -32765 is pushed, so the code-sent screen replaces them
		// on the stack.
		screen.popScreens(3);
		screen.pushScreen(-32765);
		screen.resume();
	    }
	    break;
	case 1287:
	case 1289:
	    // disconnect runs for 1287 and 1289 even when the event failed; only the stage advance
	    // depends on success.
	    state.disconnect();
	    if (success) {
		state.nextStage(false);
	    }
	    break;
	case 1290:
	    {
		// One screen is popped whatever the data says. The data must be a Boolean, and false shows
		// an info alert instead of going online; the inner break leaves the switch.
		screen.popScreens(1);
		Boolean online = (Boolean)data;
		if (!online.booleanValue()) {
		    midlet.showAlert(state.getString(279), state.getString(75), AlertType.INFO);
		    break;
		}
		midlet.setOnline(true);
	    }
	    break;
	case 1291:
	case 1293:
	    if (success) {
		screen.pause();
		// Cases 1291/1293 and 1295 run the same steps and differ only in the wait text, string 42
		// against string 479.
		midlet.composer.buildWaitScreen(state.getString(42), 0);
		// The wait screen loses command -101 and gains -124 before the two screens under it are
		// popped and it is shown.
		screen.removeCommandFrom(-32684, -101);
		screen.attachCommand(-32684, -124);
		screen.popScreens(2);
		midlet.showScreen(-32684);
		screen.resume();
	    }
	    break;
	case 1295:
	    if (success) {
		screen.pause();
		midlet.composer.buildWaitScreen(state.getString(479), 0);
		screen.removeCommandFrom(-32684, -101);
		screen.attachCommand(-32684, -124);
		screen.popScreens(2);
		midlet.showScreen(-32684);
		screen.resume();
	    }
	    break;
	default:
	    break;
	}
    }

    /**
     * Builds information screens for 512, 513, 519 and 520, only when the event succeeded.
     */
    private void handleInfo(int eventCode, boolean success) {
        switch (eventCode) {
	case 512:
            {
                if (success) {
                    screen.pause();
                    InfoScreenBuilder builder = midlet.composer;
                    builder.canvas.setScreenTitle(-32709, builder.session.getString(44));
                    // The text holds two labelled blocks, each value indented by two spaces and
                    // framed by blank lines.
                    builder.canvas.appendItem(-32709,
				    builder.session.getString(474) + "\n" + "\n" + " " + " " + state.cacheKey + "\n" + "\n" +
				    builder.session.getString(500) + "\n" + "\n" + " " + " " + state.backup + "\n" + "\n");
                    builder.canvas.attachCommand(-32709, -99);
                    builder.canvas.attachCommand(-32709, -124);
                    screen.popScreens(1);
                    midlet.showScreen(-32709);
                    screen.resume();
                }
            }
            break;
	case 513:
            {
                if (success) {
                    screen.pause();
                    // Built from gridData, which must already hold the history when this event
                    // arrives.
                    midlet.composer.buildPaymentHistory(state.gridData);
                    screen.popScreens(1);
                    midlet.showScreen(-32708);
                    screen.resume();
                }
            }
            break;
	case 519:
            {
                if (success) {
                    screen.pause();
                    midlet.composer.buildPaymentMethods(state.detailData);
                    screen.popScreens(1);
                    midlet.showScreen(-32706);
                    screen.resume();
                }
            }
            break;
	case 520:
            {
                if (success) {
                    InfoScreenBuilder builder = midlet.composer;
                    builder.canvas.setScreenTitle(-32703, builder.session.getString(302));
                    // Unlike the other cases here, 520 shows its screen without a pause and resume
                    // pair.
                    builder.canvas.appendItem(-32703, state.errorText);
                    builder.canvas.attachCommand(-32703, -127);
                    midlet.showScreen(-32703);
                    // The pending payment choice is reset after the error screen, so type and
                    // option read -1 until they are chosen again.
                    midlet.paymentFields = new Vector();
                    midlet.paymentType = -1;
                    midlet.paymentOption = -1;
                }
            }
            break;
	default:
	    break;
        }
    }

    /**
     * Handles message, mailbox and folder results. It rewrites the shared -32684 result screen,
     * keeps the message and folder lists in CommSession in step, and saves state where those lists
     * change.
     */
    private void handleResult(int eventCode, short statusCode, boolean success,
			      Object data) {
        switch (eventCode) {
	case 1025:
            if (success) {
		screen.pause();
                // data must be an Object[] that shortTitle can turn into a one-line title.
                String title = MessengerMidlet.shortTitle((Object[])data);
                String sOut = state.getString(241) + "\n" + title;
                screen.clearItems(-32684);
                screen.appendItem(-32684, sOut);
		screen.removeCommandFrom(-32684, -101);
                screen.attachCommand(-32684, -124);
		screen.resume();
	    }
	    break;
	case 1028:
            if (success) {
                // Layout used here: [0] short[] or null, [1] and [2] Short, [3] String, [4]
                // Object[] or null.
                Object[] parts = (Object[])data;
		int sequenceCount = 0;
		if (parts[0] != null) {
		    short[] sequence = (short[])parts[0];
		    // Counts entries other than 768; for {768, 5, 9} sequenceCount becomes 2.
		    for (int i = 0; i < sequence.length; i++) {
			if (sequence[i] != 768) {
			    sequenceCount++;
			}
		    }
		}
                String title = "";
		if (parts[4] != null) {
		    title = MessengerMidlet.shortTitle((Object[])parts[4]);
		}
		String sOut = state.getString(241) + "\n" + title +
		    "\n" +
		    "\n" + state.getString(497) +
		    " " + ((Short)parts[2]).shortValue() +
		    "\n" + state.getString(106) +
		    " " + ((Short)parts[1]).shortValue() +
		    "\n" + state.getString(338) + " " + (String)parts[3] + "\n" +
		    "\n";
		// The sequence line is added only when at least one entry was counted.
		if (sequenceCount > 0) {
		    sOut += state.getString(374) +
			" " + sequenceCount + "\n" + "\n";
		}
		screen.clearItems(-32684);
		screen.appendItem(-32684, sOut);
		screen.removeCommandFrom(-32684, -101);
                screen.attachCommand(-32684, -124);
	    }
	    break;
	case 1029:
            if (success) {
                Object[] parts = (Object[])data;
		int sequenceCount = 0;
		// Unlike 1028, parts[0] is not checked, so a null there throws and the event is dropped.
		short[] sequence = (short[])parts[0];
		for (int i = 0; i < sequence.length; i++) {
		    if (sequence[i] != 768) {
			sequenceCount++;
		    }
		}
		String sOut = state.getString(497) +
		    " " + ((Short)parts[2]).shortValue() +
		    "\n" + state.getString(106) +
		    " " + ((Short)parts[1]).shortValue() +
		    "\n" + state.getString(338) + " " + (String)parts[3] + "\n" +
		    "\n";
		if (sequenceCount > 0) {
		    sOut += state.getString(374) +
			" " + sequenceCount + "\n" + "\n";
		}
		screen.clearItems(-32684);
		screen.appendItem(-32684, sOut);
		screen.removeCommandFrom(-32684, -101);
                screen.attachCommand(-32684, -124);
	    }
	    break;
	case 1031:
	case 1047:
	    if (success) {
		// data is a Vector of String[] rows; an empty Vector leaves noneFound true and clears the
		// flag and label.
		Vector entries = (Vector)data;
		boolean changed = false;
		boolean noneFound = true;
		for (int i = 0; i < entries.size(); ++i) {
		    String[] entry = (String[])entries.elementAt(i);
		    // An entry whose field 3 is 10 sets the flag and label; with several such entries the
		    // last one wins.
		    if (Util.intField(entry, 3) == 10) {
			state.setFlag(2097153, true);
			changed = true;
			state.label = entry[0];
			noneFound = false;
		    }
		}
		// changed is true after this whichever branch ran, so updateLabel(1) runs on every
		// successful event here.
		if (noneFound) {
		    state.setFlag(2097153, false);
		    changed = true;
		    state.label = "";
		}
		// Only 1031 rebuilds and shows the mailbox name list; 1047 only updates the flag and
		// label.
		if (eventCode == 1031) {
                    screen.popScreens(1);
		    midlet.composer.buildMailboxNames(false, true, (Vector)data);
		    midlet.showScreen(-32715);
		}
		if (changed) {
		    midlet.saveState(1);
		}
	    }
            break;
	case 1032: {
                screen.pause();
		// Event 1032 pops one screen whether or not it succeeded; failure rebuilds the name list
		// with the data given.
		screen.popScreens(1);
                if (!success) {
		    midlet.composer.buildMailboxNames(true, true, (Vector)data);
		    midlet.showScreen(-32715);
		} else {
                    // On success, either a second screen is popped or the account list is
                    // refreshed, depending on addMenuOpenedElsewhere.
                    if (state.addMenuOpenedElsewhere()) {
                        screen.popScreens(1);
                    } else {
                        midlet.refreshAccounts();
                    }
                }
		screen.resume();
            }
	    break;
	case 1033: {
            if (success) {
                screen.pause();
                screen.clearItems(-32684);
                // Only parts[8], the optional label text, and parts[9], the body shown truncated
                // to 50, are read here.
                Object[] parts = (Object[])data;
                StringBuffer buf = new StringBuffer();
		buf.append(state.getString(241));
		buf.append("\n");
		if (!"".equals(parts[8])) {
		    buf.append(state.getString(319));
		    buf.append(":");
		    buf.append(" ");
		    buf.append(parts[8]);
		    buf.append("\n");
		    buf.append("\n");
		}
		buf.append(Util.truncate(((String)parts[9]), 50));
                screen.appendItem(-32684, buf.toString());
		screen.removeCommandFrom(-32684, -101);
                screen.attachCommand(-32684, -124);
		screen.resume();
		// reset stored items
		if (midlet.toRecipients != null) midlet.toRecipients.clear();
		if (midlet.ccRecipients != null) midlet.ccRecipients.clear();
		if (midlet.bccRecipients != null) midlet.bccRecipients.clear();
            }
        }
	    break;
	case 1040:
	case 1041:
	    if (success) {
		// The selected message is removed from each of the three lists that contain it, and then
		// the selection is cleared.
		state.inboxItems.removeElement(midlet.selectedMessage);
		state.outboxItems.removeElement(midlet.selectedMessage);
		state.folderItems.removeElement(midlet.selectedMessage);
		midlet.selectedMessage = null;
		// The count in currentFolder field 2 drops by one and never below zero: 3 becomes 2, 0 stays
		// 0.
		int count = Util.intField(midlet.currentFolder, 2);
		Util.setInt(midlet.currentFolder, 2,
			      count > 0 ? count - 1 : 0);
		// Refresh and pop happen only when tryRequestMore returns false.
		if (!state.tryRequestMore(midlet.currentFolder)) {
		    midlet.refreshFolder();
		    screen.popScreens(1);
		}
	    }
	    break;
	case 1042:
	    if (success) {
		// data must be an Integer holding the number of new items.
		int count = ((Integer)data).intValue();
		// The folder screen is rebuilt first whenever -32723 is in use.
		if (!screen.isFree(-32723)) {
		    midlet.showFolders(-32723);
		}
		// This pairs with event 1048, which set the flag before starting the fetch.
		if (refreshPending) {
		    screen.popScreens(1);
		    refreshPending = false;
		}
		// With count 3 the text is "3 " followed by string 493.
		String sOut = count + " " + state.getString(493);
		if (count > 0) {
		    // Vibration happens for any positive count, but the alert is shown only when canGoBack
		    // returns false.
		    screen.vibrate();
		    if (!midlet.canGoBack()) {
			// When the -32677 alert is already on top, only its text changes. Otherwise it is
			// shown and its id is pushed on alertScreens again.
			if (screen.topId() == -32677) {
			    screen.setAlertText(-32677, sOut);
			} else {
			    screen.showAlert(-32677, state.getString(348), sOut, AlertType.INFO);
			    if (midlet.canNavigate()) {
				screen.attachCommand(-32677, -85);
			    }
			    if (midlet.alertScreens == null) {
				midlet.alertScreens = new Vector();
			    }
			    midlet.alertScreens.addElement(new Integer(-32677));
			    screen.pushScreen(-32677);
			}
		    }
		}
		midlet.refreshFolder();
	    }
	    break;
	case 1043:
	    {
		// Chunk layout is [0] the message id, compared with selectedMessage[7], [1] a numeric
		// index and [2] the text; chunks for another message are ignored.
		String[] chunk = (String[])data;
		if (((String)midlet.selectedMessage[7]).equals(chunk[0])) {
		    screen.deliverChunk(Util.intField(chunk, 1),
					   chunk[2]);
		}
	    }
	    break;
	case 1044:
	    // Event 1044 runs whatever its success flag. It shows a wait screen, empties all four item
	    // lists and then asks for the first 40 messages.
	    midlet.composer.buildWaitScreen(state.getString(278), 1026);
	    midlet.showScreen(-32684);
	    screen.removeCommandFrom(-32684, -101);
	    midlet.resetRequested = true;
	    state.newsItems.removeAllElements();
	    state.inboxItems.removeAllElements();
	    state.outboxItems.removeAllElements();
	    state.folderItems.removeAllElements();
	    Util.gc(true);
	    state.requestMessages(0, 40, -2);
	    break;
	case 1045:
	    midlet.openFolder(midlet.folderIndex, midlet.pageIndex);
	    break;
	case 1046:
	    state.sendQuery(null, 0, 20);
	    break;
	case 1048:
	    {
		// The flag is set before the fetch is sent, so the 1042 that follows can already see it.
		refreshPending = true;
		state.sendBulkFetch();
	    }
	    break;
	case 1049:
	    state.reloadList();
	    break;
	case 28680:
	case 28681:
	    // For 28680 and 28681 the folder screen is rebuilt if in use and state is saved, and one
	    // screen is popped only on success.
	    if (!screen.isFree(-32723)) {
                screen.pause();
		midlet.showFolders(-32723);
		screen.resume();
	    }
	    midlet.saveState(4);
	    if (success) {
		screen.popScreens(1);
	    }
	    break;
	case 28682:
	    // Status 1283 takes its own path: prompt 17 replaces the top screen, and state is not
	    // saved.
	    if (statusCode == 1283) {
		screen.pause();
		screen.popScreens(1);
		midlet.showPrompt(17);
		screen.resume();
		break;
	    }
	    if (!screen.isFree(-32723)) {
                screen.pause();
		midlet.showFolders(-32723);
		screen.resume();
	    }
	    if (success) {
		screen.popScreens(1);
	    }
	    midlet.saveState(4);
	    break;
	case 28683:
            if (success) {
                Vector folderRows = (Vector)data;
                // count local records that have to be added to the pages
                int localCount = 0;
                // Counts outbox records that have sequence bit 0x20 set or field 13 equal to 2; a
                // record with neither is skipped.
                Enumeration outbox = state.outboxItems.elements();
                while (outbox.hasMoreElements()) {
                    Object[] record = (Object[])outbox.nextElement();
                    if ((CommSession.getRecordSequence(record) & 0x20) == 0
                        &&
                        ((Integer)record[13]).intValue() != 2) {
                        continue;
                    }
                    localCount++;
                }

                // Every row is changed in place before it is inserted, so state.folders receives
                // the shifted values.
                Enumeration folders = folderRows.elements();
                while (folders.hasMoreElements()) {
                    String[] folder = (String[])folders.nextElement();
                    // Only addresses with field 0 equal to 2 are shifted, fields 2 and 3 both by
                    // localCount. With localCount = 3, 10 and 19 become 13 and 22.
                    if (Util.intField(folder, 0) == 2) {
			Util.setInt(folder, 2, Util.intField(folder, 2) + localCount);
			Util.setInt(folder, 3, Util.intField(folder, 3) + localCount);
                    }
                }

		// Emptied first so the rebuild from folderRows leaves no duplicates; each entry goes in
		// through insertSorted.
		state.folders.removeAllElements();
                for (int i = 0; i < folderRows.size(); ++i) {
                    String[] folder = (String[])folderRows.elementAt(i);
		    CommSession.insertSorted(state.folders, folder);
                }
                screen.pause();
                if (!screen.isFree(-32723)) {
		    midlet.showFolders(-32723);
                }
                midlet.refreshCommands(-32758);
                screen.resume();
                midlet.saveState(4);
	    }
	    break;
	case 28684:
	    // Both list flags are cleared and one screen is popped, whatever the success flag.
	    midlet.listDirty = false;
	    midlet.listStale = false;
	    screen.popScreens(1);
	    break;
	default:
	    break;
	}
    }

    /**
     * Handles connection status, batch and status-message results, and the delayed watchdog check,
     * mostly by rewriting the -32684 screen.
     */
    private void handleStatus(int eventCode, boolean success, Object data) {
        switch (eventCode) {
	case 256:
	    if (success) {
		// Outside binary mode, the watchdog is activated, a 28679 check is queued and polling
		// starts, before the screen is built.
		if (!PacketLink.binaryMode) {
		    state.watchdog.setActive(true);
		    // The queued 28679 runs on its own new thread and waits 20 s there before calling
		    // check.
		    enqueue(28679, (short)0, true, null, Thread.NORM_PRIORITY);
		    state.beginPolling();
		}
		String sOut = state.getString(88) + "\n" + "\n";
		// data must be a String; an empty one adds no note block.
		String note = (String)data;
		midlet.editingGroup = false;
		// A record needs sync when its low two flag bits are clear and either field 4 is empty or
		// its field 4 time plus expiryDays days is past. With expiryDays 7 the window is 604800000
		// ms. The loop stops at the first such record, and a field 4 that is not a long throws and
		// drops the event.
		for (int i = 0; i < state.pendingFields.size() && !midlet.editingGroup; i++) {
		    byte[][] record = (byte[][])state.pendingFields.elementAt(i);
		    String[] fields = ContactEntry.getPhoneParts(record);
		    // 86400000 ms is one day
		    if ((ContactEntry.getPhoneFlags(record) & 3) == 0 && (fields[4].length() <= 0
			    || Long.parseLong(fields[4]) + 86400000L * MessengerMidlet.maxItems < System.currentTimeMillis())) {
			midlet.editingGroup = true;
		    }
		}
		// The screen is cleared before the summary is built, so the text below is the only item on
		// it.
		screen.clearItems(-32684);
		screen.removeCommandFrom(-32684, -101);
		if (!"self".equals(state.accountType)) {
		    screen.attachCommand(-32684, -58);
		}
		int size = state.pendingFields.size();
		// Adds field 0 of each pending record on its own line, in queue order.
		for (int i = 0; i < size; i++) {
		    sOut = sOut + ContactEntry.getPhoneParts((byte[][])state.pendingFields.elementAt(i))[0] + "\n";
		}
		if (note.length() > 0) {
		    sOut = sOut + "\n" + state.getString(491) + " " + note + "\n" + "\n";
		}
		screen.appendItem(-32684, sOut);
		// && binds before ||, so this reads (registering and fewer than 500 contacts) or
		// editingGroup or confirmSave. For example, registering with 600 contacts and both other
		// flags false goes on to attach -124.
		if (midlet.registering && ContactEntry.getContacts().size() < 500 || midlet.editingGroup || midlet.confirmSave) {
		    screen.attachCommand(-32684, -125);
		    break;
		}
		screen.attachCommand(-32684, -124);
		if (midlet.registering) {
		    screen.popScreens(2);
		    midlet.showScreen(-32684);
		}
	    }
	    break;
	case 257:
            // cancelled suppresses exactly one success message. It is cleared on that event and
            // also on any failure.
            if (success && !midlet.cancelled) {
                screen.clearItems(-32684);
                screen.removeCommandFrom(-32684, -101);
                screen.appendItem(-32684,
			state.getString(82));
                screen.attachCommand(-32684, -124);
            } else {
                midlet.cancelled = false;
            }
	    break;
	// Event 260 expects data with [1], [2] and [3] as String and [4] as String[]; slot 0 is not
	// read.
	case 260:
	    if (success) {
		screen.clearItems(-32684);
		screen.removeCommandFrom(-32684, -101);
		Object[] parts = (Object[])data;
		String primary = (String)parts[1];
		String secondary = (String)parts[2];
		String note = (String)parts[3];
		String[] extras = (String[])parts[4];
		// Title 183 is used only when the selected contact is available and statusOverride is
		// negative, and 333 in every other case.
		int titleId = ContactEntry.getContact(midlet.contactIndex).isAvailable() && midlet.statusOverride < 0 ? 183 : 333;
		// A batch send shows the secondary text and leaves out both the nickname block and the
		// note.
		String sOut = state.getString(titleId) + "\n" + (midlet.sendingBatch ? secondary : primary) +
		    "\n" + "\n" +
		    (!state.anonymous && !midlet.sendingBatch && state.nickname.length() != 0
		     ? state.getString(509) + "\n" + secondary + "\n" + "\n" : "");
		if (note.length() > 0 && !midlet.sendingBatch) {
		    sOut = sOut + state.getString(74) + "\n" + note + "\n" +
			"\n" + state.getString(46) + "\n" + "\n";
		}
		if (extras.length > 0) {
		    String sList = "";
		    for (int i = 0; i < extras.length; i++) {
			sList = sList + extras[i] + "\n";
		    }
		    sOut = sOut + state.getString(375) + "\n" + sList + "\n" + "\n";
		}
		screen.appendItem(-32684, sOut);
		screen.attachCommand(-32684, -124);
		// sendingBatch covers exactly one status message and is cleared once it has been shown.
		midlet.sendingBatch = false;
		new StringBuffer().append("switch status message to: ").append(sOut).toString();
	    }
	    break;
	case 28679:
	    if (success) {
		// The 20 s wait blocks only this event's thread, and other queued events keep being
		// handled meanwhile.
		Util.sleep(20000L);
		state.watchdog.check();
	    }
	    break;
	default:
	    break;
        }
    }

    /**
     * Handles sync and backup events by starting the sync, listing backups or restoring contacts.
     */
    private void handleSync(int eventCode, boolean success) {
        switch (eventCode) {
	case 1536:
	    if (success) {
		state.startSync();
	    }
	    break;
	case 1537:
	    if (success) {
		screen.clearItems(-32684);
		screen.removeCommandFrom(-32684, -101);
		screen.attachCommand(-32684, -124);
		screen.appendItem(-32684, state.getString(215));
	    }
	    break;
	case 1539:
	    if (success) {
		// A non-empty backupIds leads to the backup list; an empty array pops one screen and shows
		// an info alert instead.
		if (state.backupIds.length > 0) {
		    midlet.composer.buildBackupList(state.fieldValues, state.fieldLabels, state.fieldKinds);
		    // In view mode 2 the list screen swaps command -124 for -101.
		    if (state.viewMode == 2) {
			screen.removeCommandFrom(-32685, -124);
			screen.attachCommand(-32685, -101);
		    }
		    screen.popScreens(1);
		    midlet.showScreen(-32685);
		    break;
		}
		screen.popScreens(1);
		midlet.showAlert(state.getString(348), state.getString(220), AlertType.INFO);
	    }
	    break;
	case 1540:
	    if (success) {
		screen.pause();
		screen.popScreens(1);
		midlet.composer.buildWaitScreen(state.getString(23), 0);
		screen.removeCommandFrom(-32684, -101);
		// In view mode 2 a second screen is popped and control goes to contacts when none exist,
		// or to the account check otherwise.
		if (state.viewMode == 2) {
		    screen.popScreens(1);
		    if (ContactEntry.getContacts().size() == 0) {
			midlet.openContacts();
		    } else {
			midlet.checkAccounts();
		    }
		} else {
		    screen.attachCommand(-32684, -124);
		    midlet.showRestoredContacts(false);
		    screen.popScreens(1);
		    screen.pushScreen(-32684);
		}
		screen.resume();
	    }
	    break;
	case 1541:
	    screen.pause();
	    screen.popScreens(1);
	    // Event 1541 runs whatever its success flag; prompt 11 is shown only when some backup ids
	    // exist.
	    if (state.backupIds != null && state.backupIds.length != 0) {
		midlet.showPrompt(11);
	    } else {
		midlet.openContacts();
	    }
	    screen.resume();
	    break;
	case 1542:
	    // Sends command 0 with every other argument null.
	    state.sendCommand((short)0, null, null, null, null);
	    break;
	default:
	    break;
        }
    }

    /**
     * Applies a switch between binary and plain transport and restarts the session when asked to.
     */
    private void handleMode(int eventCode, boolean success) {
        switch (eventCode) {
	case 28675:
	    // apply the mode only when it matches the stored flag
	    if (success & PacketLink.binaryMode == state.hasFlag(129)) {
		state.setFlag(129, PacketLink.binaryMode);
		state.setFlag(16385, true);
		midlet.saveState(1);
		screen.popScreens(1);
		midlet.selectSetting(129);
		// Setting 273 is sent as 1 in binary mode and as 0 otherwise.
		state.sendSetting((short)273, (byte)(PacketLink.binaryMode ? 1 : 0));
		break;
	    }
	    // A failure or a mode mismatch leaves the settings unsaved and shows string 43 on -32684.
	    screen.removeCommandFrom(-32684, -101);
	    screen.attachCommand(-32684, -124);
	    screen.clearItems(-32684);
	    screen.appendItem(-32684, state.getString(43));
	    break;
	case 28676:
	    // Same test as 28675, but checkAccounts runs on both outcomes.
	    if (success & PacketLink.binaryMode == state.hasFlag(129)) {
		state.setFlag(16385, true);
		midlet.saveState(1);
		state.sendSetting((short)273, (byte)(PacketLink.binaryMode ? 1 : 0));
	    }
	    midlet.checkAccounts();
	    break;
	case 28677:
	    // The 2 s pause between disconnect and restart runs on this event's own thread.
	    state.disconnect();
	    Util.sleep(2000L);
	    state.restartSession(2, true, true);
	    break;
	case 28678:
            // restart the session in the requested mode
            state.checkReady();
            state.disconnect();
            Util.sleep(2000L);
            // Here success carries the requested mode rather than an outcome, and it is stored
            // before the restart reads it.
            PacketLink.binaryMode = success;
            state.restartSession(1, success, true);
	    break;
	default:
	    break;
        }
    }

    /**
     * Handles assorted control events in a first switch, then handles 28673 alone in a second
     * switch that runs afterwards for every code.
     */
    private void handleControl(int eventCode, short statusCode, boolean success, Object data) {
        switch (eventCode) {
	case 770:
	    screen.pause();
	    if (success) {
		screen.clearItems(-32684);
		screen.removeCommandFrom(-32684, -101);
		// data must be a String[]; an empty array shows string 19 instead of the list.
		String[] lines = (String[])data;
		String sOut;
		if (lines.length > 0) {
		    sOut = state.getString(516);
		    if (lines != null && lines.length > 0) {
			sOut = sOut + "\n\n";
			for (int i = 0; i < lines.length; i++) {
			    sOut = sOut + lines[i] + "\n";
			}
		    }
		} else {
		    sOut = state.getString(19);
		}
		screen.appendItem(-32684, sOut);
		screen.attachCommand(-32684, -124);
	    }
	    // Screen -32684 is made current whether or not the event succeeded, and pause and
	    // resume are always paired.
	    screen.popScreens(1);
	    screen.pushScreen(-32684);
	    screen.resume();
	    break;
	case 2049:
	    if (success) {
		screen.pause();
		// The compose screen is focused first, so the wait screen is built on top of it.
		screen.focusScreen(midlet.composeScreen);
		midlet.composer.buildWaitScreen(state.getString(171), 0);
		screen.removeCommandFrom(-32684, -101);
		screen.attachCommand(-32684, -124);
		midlet.showScreen(-32684);
		screen.resume();
	    }
	    break;
	case 2050:
	    screen.pause();
	    // -32684 is popped only when it is on top, so news never replaces an unrelated screen.
	    if (screen.topId() == -32684) {
		screen.popScreens(1);
	    }
	    midlet.showNews(-32672);
	    screen.resume();
	    break;
	case 28680:
	    {
		// wait and try again
		Util.sleep(15000L);
		// data must be a Long; the 15 s wait happens on this event's own thread before the timer
		// call.
		connection.onTimer(((Long)data).longValue());
	    }
	    break;
	case 28686:
	    {
		if (data != null) {
		    ((ContactEntry)null).addField((byte[][])data, false);
		}
	    }
	    break;
	case 28687:
	    screen.pause();
	    // Goes back one screen, adds an empty item through the composer and shows -32735.
	    midlet.goBack(1);
	    midlet.composer.addItem(null);
	    midlet.showScreen(-32735);
	    screen.resume();
	    break;
	case 28688:
	    midlet.restart();
	    break;
	case 28689:
	    if (success) {
		state.nextStage(false);
	    }
	    break;
	case 28690:
	    {
		screen.pause();
		midlet.goBack(1);
                // A null or empty contact list opens contacts, and any other list leads to the
                // account check.
                if (ContactEntry.getContacts() != null &&
                    ContactEntry.getContacts().size() != 0) {
		    midlet.checkAccounts();
                } else {
		    midlet.openContacts();
                }
		screen.resume();
	    }
	    break;
	case 28691:
	    midlet.goBack(1);
	    break;
	case 28692:
	    {
		// The session comes from the event data, not the state field; args[1] must be an Integer
		// tag.
		Object[] args = (Object[])data;
		CommSession session = (CommSession)args[0];
		int tag = ((Integer)args[1]).intValue();
		session.loadChunk(tag);
	    }
	    break;
	default:
	    break;
        }
        switch (eventCode) {
        case 28673:
            // A failure with status 1283 returns at once, skipping the save and all navigation.
            // Other failures pop one screen, and statuses 1281, 1282 and 1284 also show an alert,
            // the first two with the code in brackets, such as "(1282)".
            if (!success) {
                if (statusCode == 1283) {
                    return;
                }
		screen.popScreens(1);
		if (statusCode == 1282) {
		    midlet.showAlert(state.getString(421),
				     state.getString(97) +
				     " " + "(" + statusCode + ")",
				     AlertType.ERROR);
		} else if (statusCode == 1281) {
		    midlet.showAlert(state.getString(421),
				     state.getString(452) +
				     " " + "(" + statusCode + ")",
				     AlertType.ERROR);
		} else if (statusCode == 1284) {
		    midlet.showAlert(state.getString(348),
				     state.getString(478),
				     AlertType.INFO);
		}
            }
            // Success and every failure other than 1283 save state and go back one screen.
            midlet.saveState(3);
            midlet.goBack(1);
            // checkAccounts is skipped while -32702 is in use and on the current stack.
            if (!screen.isFree(-32702) &&
                screen.isOnStack(-32702)) {
                break;
            }
            midlet.checkAccounts();
            break;
        default:
            break;
        }
    }

    /**
     * Handles account records that arrive as bytes, plus the account removal result.
     */
    private void handleFile(int eventCode, short statusCode, boolean success, Object data) {
        switch (eventCode) {
	case 2305:
            {
                screen.pause();
		screen.popScreens(1);
                if (success) {
                    // An IOException from readCommand leaves the item unstored, and resume
                    // still runs after the catch.
                    try {
			// data is a byte array holding one row; readRow parses it, then the row is stored and
			// saved before the next screen is chosen.
			byte[] buf = (byte[])data;
			ByteArrayInputStream bais =
			    new ByteArrayInputStream(buf);
			DataInputStream dis = new DataInputStream(bais);
			String[] key = state.readRow(dis);
			state.upsertAccount(key);
                        midlet.refreshAccounts();
			midlet.saveState(7);
			// Field 1 picks what follows: 2 opens the login screen, 4 the details screen, 16 pops
			// one more screen, and any other kind stays put.
			int kind = Util.intField(key, 1);
			if (kind == 2) {
			    midlet.composer.buildLogin(key, false);
                            midlet.showScreen(-32668);
			} else if (kind == 4) {
			    midlet.composer.buildAccountDetails(key, false);
                            midlet.showScreen(-32667);
			} else if (kind == 16) {
			    screen.popScreens(1);
			}
                    } catch (IOException e) {}
                }
		screen.resume();
            }
            break;

	case 2306:
	    if (success) {
                screen.pause();
                try {
                    byte[] buf = (byte[])data;
                    ByteArrayInputStream bais =
			new ByteArrayInputStream(buf);
                    DataInputStream dis = new DataInputStream(bais);
                    String[] item = state.readRow(dis);
		    state.upsertAccount(item);
                    midlet.refreshAccounts();
		    // -32670 is checked first, so when both screens are active and on the stack, -32670
		    // gets focus.
		    if (!screen.isFree(-32670) &&
                        screen.isOnStack(-32670)) {
			screen.focusScreen(-32670);
		    } else if (!screen.isFree(-32669) &&
                               screen.isOnStack(-32669)) {
			screen.focusScreen(-32669);
		    } else {
                        // When neither -32670 nor -32669 is active, the item is shown only if
                        // hasAccount finds it; otherwise a warning appears.
                        if (state.hasAccount(Util.intField(item, 1),
					     true)) {
			    midlet.goBack(3);
                            midlet.checkAccounts();
                        } else {
                            midlet.goBack(1);
			    midlet.showAlert(state.getString(307),
                                             state.getString(495), AlertType.WARNING);
                        }
			// Every exit path must call resume to close the pause above; this early
			// return calls its own.
			screen.resume();
			return;
                    }

                    // After -32669 is focused, it is popped when addMenuOpenedElsewhere is true.
                    if (screen.topId() == -32669 &&
                        state.addMenuOpenedElsewhere()) {
                        screen.popScreens(1);
                    }
		} catch (IOException e) {}
		screen.resume();
	    }
	    break;
	case 2307:
	    // Event 2307 pops one screen whatever its status or data.
	    screen.pause();
	    screen.popScreens(1);
	    screen.resume();
	    break;
	case 2308:
	    {
                screen.pause();
                // Status code 0 means the pending item is removed. It is kept in removed before
                // the field is cleared so its kind can still be checked; kind 16 also empties
                // newsItems.
                if (statusCode == 0) {
                    String[] removed = midlet.settingFields;
                    state.removeAccount(midlet.settingFields);
                    midlet.settingFields = null;
                    midlet.refreshAccounts();
                    if (Util.intField(removed, 1) == 16) {
                        state.newsItems.removeAllElements();
                        midlet.refreshCommands(-32758);
                    }
                }
                // One screen is popped for any status code, whether or not the item was removed.
                screen.popScreens(1);
                screen.resume();
            }
            break;
	default:
	    break;
        }
    }
}
