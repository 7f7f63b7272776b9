import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet is its own command listener. Every screen is kept as an untyped Object field and is
 * built, shown and queried only through formBuilder. handleContactCommand tells screens apart by
 * comparing the displayable with these fields, so a screen that is rebuilt must be stored back
 * into its field, or its commands stop matching.
 */
public class MainMidlet extends MIDlet implements CommandListener {

     public FormBuilder formBuilder;
     public ContactModel model;
     public Object splashScreen;
     public Object aboutScreen;
     public Object helpScreen;
     public Object settingsScreen;
     public Object inboxScreen;
     public Object outboxScreen;
     public Object historyScreen;
     public Object statusScreen;
     public Object loginScreen;
     public Object errorScreen;
     public Object matchList;
     public Object contactList;
     public Object numberPickList;
     public Object editForm;
     public Object editNumberForm;
     public Object newNumberForm;
     public Object cachedRecord;
     public Object editMessengerForm;
     public Object newMessengerForm;
     public Object importNameForm;
     public Object addFieldMenu;
     public Object recipientList;
     public Object searchBox;
     public Object recipientDetailForm;
     public Object numberEntryForm;
     public Object mailEntryForm;
     public Object contactPickList;
     public Object sendOptionsList;
     public Object messengerOptionsList;
     public Object progressScreen;
     public Object senderForm;
     public Object menuList;
     public Object nameField;
     public Object numberField;
     public Object messengerField;
     public Object mailField;
     public Object nameEditBox;
     public Object numberTypeGroup;
     public Object contactTypeGroup;
     public Object menuChoice;

     public Command okCommand;
     public Command backCommand;
     public Command cancelCommand;
     public Command doneCommand;
     public Command addCommand;
     public Command closeCommand;
     public Command exitCommand;
     public Command addMailCommand;
     public Command saveCommand;
     public Command deleteCommand;
     public Command searchCommand;
     public Command exportCommand;
     public Command addFieldCommand;
     public Command editCommand;
     public Command backToContactCommand;
     public Command selectCommand;
     public Command nextCommand;
     public Command sendCommand;
     public Command shareCommand;
     public Command reviewCommand;
     public Command addNumberCommand;

     /**
      * Negative values mean no selection. selectedIndex is a position in model.items, while
      * numberIndex and messengerIndex are positions in the record's number and messenger arrays.
      */
     public int selectedIndex = -1;
     public int numberIndex = -1;
     public int messengerIndex = -1;
     public int lastIndex = -1;
     public Vector headerItems;
     public boolean loaded = false;
     public Object[] screenData;
     public Image[] icons;
     public Image[] smallIcons;
     public boolean adding = false;
     public boolean modified = false;
     /**
      * Keys are a record id as a string, which maps to a Vector of copied entries, or
      * "_NUM_"/"_MAIL_" followed by a typed address. For a typed address, a value equal to the
      * address means selected and a value equal to the bare prefix means deselected.
      */
     public Hashtable selectedRecipients;
     public Vector extraRecipients;
     private String[][][] importedRecord;
     private boolean inEditMode = false;
     private boolean importing = false;
     private boolean showHint = false;
     private boolean fromFilteredList = false;
     /**
      * Codes used here are 0 for none, 1 for a recipient pick started from the header row, 2 for
      * acting on importedRecord, 5 for share and 6 for a pick started from the add-field menu.
      * With model.mode 2, codes 4, 7, 8 and 9 also offer messengers and allow an empty selection.
      */
     private byte pendingAction = 0;
     private short currentRecordId = -1;
     private Vector matchIndices;
     public int listHeaderCount = 0;
     public boolean confirmed = false;
     public boolean autoReply = false;
     public boolean calling = false;
     public boolean askedOnce = false;

     /**
      * Dispatches a command by the screen that raised it. Each branch either acts and returns or
      * falls through to the later independent checks. Reassigning command inside a branch
      * therefore changes which of those checks run.
      */
     public final void handleContactCommand(Command command, Object displayable) {
          if (displayable == contactList) {
               int headerCount = listHeaderCount;
               int index = formBuilder.indexOf(contactList);
               // Rows before getVisibleCount() are headers and the filtered section, so a negative
               // result means the row is not in the full list.
               selectedIndex = index - getVisibleCount();
               fromFilteredList = false;
               // rows after the headers but before the full list come from the filtered list
               if (selectedIndex < 0 && index >= headerCount) {
                    // Maps a row in the filtered section back to its position in model.items. For
                    // example, with 3 headers, row 4 is filtered entry 1.
                    selectedIndex = model.items.indexOf(model.getFilteredItems(false).elementAt(index - headerCount));
                    fromFilteredList = true;
               }
               if (command == List.SELECT_COMMAND || command == selectCommand) {
                    // The last header row creates a new contact. A negative selectedIndex tells
                    // the save handler that this is a new record, not a rename.
                    if (index == listHeaderCount - 1) {
                         // Contacts are capped at 500. At the cap an alert is shown instead of the
                         // name prompt.
                         if (model.items.size() < 500) {
                              selectedIndex = -1;
                              cachedRecord = buildTextPrompt(model.getString(268), "", true);
                              showScreen(cachedRecord);
                         } else {
                              showAlert(model.getString(41), model.getString(28), AlertType.INFO);
                         }
                    } else if (model.hasFlag(32) && index == 0 && !showNetworkError()) {
                         nameEditBox = createEditBox();
                         showScreen(nameEditBox);
                    } else if (model.hasFlag(32) && index == 1 && !showNetworkError()) {
                         pendingAction = 1;
                         recipientList = createMainForm(model.getString(354), true, false, true, nextCommand);
                         showScreen(recipientList);
                    } else if (model.hasFlag(16) && index == 2 && !showNetworkError()) {
                         showMessage(0, (byte) -1, false, false);
                    } else if (selectedIndex >= 0) {
                         editForm = buildProductForm((String[][][]) model.items.elementAt(selectedIndex));
                         showScreen(editForm);
                    }
               }
               if (command == searchCommand) {
                    searchBox = createTextBox(model.getString(138), model.getString(338), "");
                    showScreen(searchBox);
               }
          } else if (displayable == editForm) {
               String[][][] record = (String[][][]) model.items.elementAt(selectedIndex);
               String[][] numbers = model.getNumbers(record);
               String[][] messengers = model.getMessengers(record);
               int flagRows = countItemFlags(record);
               int index = formBuilder.indexOf(editForm);
               boolean titleSelected = index == 0;
               // Row layout is title, then flagRows flag rows, then numbers, then messengers. With
               // flagRows 2 and 3 numbers, rows 3 to 5 give numberIndex 0 to 2 and row 6 gives
               // messengerIndex 0. Flag rows give a negative numberIndex.
               numberIndex = !titleSelected && index <= numbers.length + flagRows ? index - 1 - flagRows : -1;
               // This is negative for every row above the messengers. Only a value of 0 or more is
               // treated as a messenger row.
               messengerIndex = index - numbers.length - 1 - flagRows;
               if (command == List.SELECT_COMMAND || command == selectCommand) {
                    // Flag rows sit between the title and the first number.
                    if (index > 0 && index < flagRows + 1) {
                         if (!showNetworkError()) {
                              boolean openOwn = false;
                              boolean compose = false;
                              if (model.hasFlag(32)) {
                                   if (index == 1) {
                                        openOwn = true;
                                   } else if (index == 2) {
                                        compose = true;
                                   }
                              } else {
                                   compose = true;
                              }
                              if (openOwn) {
                                   openSelection(record, "self", false, true);
                              } else if (model.hasFlag(16) && compose) {
                                   showMessage(3, (byte) -1, true, false);
                              }
                         }
                    } else if (numberIndex >= 0 && numbers.length > 0) {
                         String[] number = numbers[numberIndex];
                         if (model.hasFlag(32)) {
                              if (!showNetworkError()) {
                                   if ((model.getFlags(number) & 2) != 0) {
                                        openSelection(record, "self", false, false);
                                   } else if (model.hasFlag(16)) {
                                        autoReply = false;
                                        sendOptionsList = buildCategoryOrPicker(false, false);
                                        showScreen(sendOptionsList);
                                   } else {
                                        openSelection(record, "self", false, false);
                                   }
                              }
                         } else {
                              // Without flag 32, selecting a number is handled as an edit. This
                              // relies on the edit check further down running after this
                              // reassignment.
                              command = editCommand;
                         }
                    } else if (model.hasFlag(16) && messengerIndex >= 0 && messengers.length > 0) {
                         if (!showNetworkError()) {
                              // When this flag test fails, a progress screen is shown, askedOnce
                              // is set, calling is cleared and the model state is saved.
                              if (model.hasFlag(2097153)) {
                                   showMessage(3, (byte) 2, false, true);
                              } else {
                                   progressScreen = createTextScreen(model.getString(406), 0);
                                   showScreen(progressScreen);
                                   askedOnce = true;
                                   calling = false;
                                   model.saveState();
                              }
                         }
                    } else {
                         command = editCommand;
                    }
               }
               if (model.hasFlag(32) && command == sendCommand && !showNetworkError()) {
                    // && binds tighter than ||. Sending is refused when nothing usable is focused
                    // (no number row and no details), when a messenger row is focused, or when the
                    // record has no numbers.
                    if (numberIndex < 0 && !model.hasDetails(record) || messengerIndex >= 0 || numbers.length <= 0) {
                         showAlert(model.getString(41), model.getString(110), AlertType.INFO);
                    } else if (!model.useDefaultSender && model.senderName.length() > 3) {
                         openSelection(record, model.senderName, false, model.hasDetails(record) && numberIndex < 0);
                    } else {
                         senderForm = buildContactForm();
                         showScreen(senderForm);
                    }
               }
               if (command == addFieldCommand) {
                    addFieldMenu = buildConfirmForm(model.hasDetails(record), false);
                    showScreen(addFieldMenu);
               }
               if (command == editCommand) {
                    if (titleSelected) {
                         cachedRecord = buildTextPrompt(model.getString(364), record[0][0][0], false);
                         showScreen(cachedRecord);
                    } else if (messengerIndex >= 0 && messengers.length > 0) {
                         editMessengerForm = buildAddressForm(messengers[messengerIndex], true, record);
                         showScreen(editMessengerForm);
                    } else if (numberIndex >= 0 && messengerIndex < 0 && numbers.length > 0) {
                         editNumberForm = buildPersonForm(numbers[numberIndex], true, record);
                         showScreen(editNumberForm);
                    }
               }
               if (command == deleteCommand) {
                    if (titleSelected) {
                         showHelpEntry(2);
                    } else if (numbers.length > 0 || messengers.length > 0) {
                         if (messengerIndex >= 0) {
                              model.removeMessenger(record, messengers[messengerIndex]);
                         } else {
                              model.removeNumber(record, numbers[numberIndex]);
                         }
                         // After the entry is removed, focus returns to the same row and row 0 is
                         // selected. An emptied form gets the placeholder item so it never shows
                         // as blank.
                         formBuilder.setFocus(editForm, index);
                         formBuilder.selectItem(editForm, 0, true);
                         if (formBuilder.size(editForm) == 0) {
                              formBuilder.appendItem(editForm, model.getString(44), null);
                         }
                         refreshScreen(3);
                    }
               }
               // Returning to the list reselects the edited record. A record opened from the
               // filtered section is reselected there while it is still in that section. Otherwise
               // its row in the full list is used.
               if (command == cancelCommand && contactList != null) {
                    if (selectedIndex >= 0) {
                         boolean found = false;
                         Vector filtered;
                         if (fromFilteredList && (filtered = model.getFilteredItems(false)).contains(record)) {
                              found = true;
                              // The filtered section ends where the full list starts. With
                              // getVisibleCount() 5 and 2 filtered items, filtered entry 1 is row
                              // 4.
                              formBuilder.selectItem(contactList, getVisibleCount() - filtered.size() + filtered.indexOf(record), true);
                         }
                         if (!found) {
                              formBuilder.selectItem(contactList, selectedIndex + getVisibleCount(), true);
                         }
                    }
                    int status;
                    // The edit form's current row is stored as the record status. It is written
                    // only when it differs from the stored value.
                    if ((status = formBuilder.indexOf(editForm)) != model.getStatus(record)) {
                         model.setStatus(record, (byte) status);
                    }
                    numberIndex = -1;
                    messengerIndex = -1;
               }
               if (command == shareCommand && !showNetworkError()) {
                    // When no number row is focused and the record has exactly one number, that
                    // number (index 0) is used. Details are included only when no number row is
                    // focused.
                    Vector[] attachments = model.collectAttachments(record, numberIndex < 0 && numbers.length == 1 ? 0 : numberIndex, numberIndex < 0 && model.hasDetails(record));
                    if (attachments != null) {
                         Vector values = attachments[0];
                         progressScreen = createTextScreen(model.getString(406), 260);
                         showScreen(progressScreen);
                         String sender = "self";
                         // The sender falls back to "self" unless a non-default sender with a
                         // non-empty name is set. This is a looser test than the length check used
                         // for sending.
                         if (!model.useDefaultSender && model.senderName.length() != 0) sender = model.senderName;
                         model.shareValues(sender, values);
                    } else {
                         showAlert(model.getString(41), model.getString(110), AlertType.INFO);
                    }
               }
               if (command == exportCommand && !showNetworkError()) {
                    Vector[] numberData = model.collectAttachments(record, numberIndex < 0 && numbers.length == 1 ? 0 : numberIndex, true);
                    Vector[] messengerData = model.collectMessengerAttachments(record, messengerIndex < 0 && messengers.length == 1 ? 0 : messengerIndex);
                    // Key and value vectors are paired by position, so numbers and messengers are
                    // appended to keys and values in the same order. Either source may be null.
                    if (numberData != null || messengerData != null) {
                         Vector keys = new Vector();
                         Vector values = new Vector();
                         for (int n = 0; numberData != null && n < numberData[0].size(); n++) {
                              keys.addElement(numberData[0].elementAt(n));
                              values.addElement(numberData[1].elementAt(n));
                         }
                         for (int n = 0; messengerData != null && n < messengerData[0].size(); n++) {
                              keys.addElement(messengerData[0].elementAt(n));
                              values.addElement(messengerData[1].elementAt(n));
                         }
                         progressScreen = createTextScreen(model.getString(406), 1543);
                         showScreen(progressScreen);
                         model.exportFields(keys, values, (byte) 1);
                    } else {
                         showAlert(model.getString(41), model.getString(110), AlertType.INFO);
                    }
               }
          } else if (displayable != editNumberForm && displayable != newNumberForm) {
               if (displayable != editMessengerForm && displayable != newMessengerForm) {
                    if (displayable == cachedRecord) {
                         if (command == saveCommand) {
                              String name = formBuilder.getText(nameField);
                              if (name.length() > 0) {
                                   // A negative index comes from the header row and means a new
                                   // contact. Any other value renames the existing record.
                                   if (selectedIndex < 0) {
                                        // A contact type row other than the first creates a group,
                                        // stored as type 1.
                                        boolean group = formBuilder.indexOf(contactTypeGroup) > 0;
                                        String[][][] record = model.createRecord(name, "", group ? (byte) 1 : (byte) 0, model.getDefaultFlag(), (byte) 0, null);
                                        // addRecord returns the record's position. The contact
                                        // list row is that position plus getVisibleCount(), and
                                        // the recipient list row is that position plus the number
                                        // of typed addresses.
                                        selectedIndex = model.addRecord(record);
                                        refreshScreen(3);
                                        if (contactList != null) {
                                             formBuilder.addItem(contactList, selectedIndex + getVisibleCount(), model.getTitle(record), getItemIcon(record));
                                             formBuilder.selectItem(contactList, selectedIndex + getVisibleCount(), true);
                                             formBuilder.setMode(1);
                                        }
                                        if (recipientList != null) {
                                             formBuilder.addItem(recipientList, selectedIndex + extraRecipients.size(), model.getTitle(record), pickIcon(record, false));
                                        }
                                        // In the adding flow a new contact goes straight to a
                                        // number form seeded with the first default entry.
                                        // Otherwise the add-field menu follows.
                                        if (adding) {
                                             currentRecordId = model.getId(record);
                                             newNumberForm = buildPersonForm((String[]) model.defaultEntries.elementAt(0), false, record);
                                             showScreen(newNumberForm);
                                        } else {
                                             addFieldMenu = buildConfirmForm(group, true);
                                             showScreen(addFieldMenu);
                                        }
                                   } else {
                                        String[][][] record = (String[][][]) model.items.elementAt(selectedIndex);
                                        record[0][0][0] = name;
                                        // re-insert so the list stays sorted after the rename
                                        model.items.removeElementAt(selectedIndex);
                                        model.insertSorted(model.items, record, model.sortOrder);
                                        formBuilder.setLabel(editForm, model.getTitle(record));
                                        formBuilder.setFocus(editForm, 0);
                                        formBuilder.addItem(editForm, 0, model.getTitle(record), getItemIcon(record));
                                        int visibleCount = getVisibleCount();
                                        if (contactList != null) {
                                             // The old row is addressed with the pre-rename index.
                                             // selectedIndex is then refreshed to the record's
                                             // sorted position before the renamed row is added.
                                             formBuilder.setFocus(contactList, selectedIndex + visibleCount);
                                             selectedIndex = model.items.indexOf(record);
                                             formBuilder.addItem(contactList, selectedIndex + visibleCount, model.getTitle(record), getItemIcon(record));
                                        }
                                        model.getFilteredItems(true);
                                        refreshSelection();
                                        refreshScreen(3);
                                        formBuilder.setMode(1);
                                   }
                              } else {
                                   showAlert(model.getString(41), model.getString(284), AlertType.INFO);
                              }
                         }
                    } else if (displayable == senderForm) {
                         if (command == okCommand) {
                              String sender = formBuilder.getText(numberField);
                              if (sender.length() > 0) {
                                   formBuilder.setMode(1);
                                   // Code 2 means the sender prompt was reached for
                                   // importedRecord, not for a stored contact. The code is cleared
                                   // once the selection is opened.
                                   if (pendingAction == 2) {
                                        openSelection(importedRecord, sender, true, true);
                                   } else {
                                        String[][][] record = (String[][][]) model.items.elementAt(selectedIndex);
                                        openSelection(record, sender, false, model.hasDetails(record) && numberIndex < 0);
                                   }
                                   pendingAction = 0;
                              } else {
                                   showAlert(model.getString(41), model.getString(331), AlertType.INFO);
                              }
                         }
                         if (command == shareCommand) {
                              String sender = formBuilder.getText(numberField);
                              if (sender.length() > 0) {
                                   progressScreen = createTextScreen(model.getString(406), 260);
                                   showScreen(progressScreen);
                                   Vector values = new Vector();
                                   if (pendingAction == 2) {
                                        String[][] numbers = model.getNumbers(importedRecord);
                                        for (int n = 0; n < numbers.length; n++) {
                                             values.addElement(numbers[n][0]);
                                        }
                                   } else {
                                        String[][][] record = (String[][][]) model.items.elementAt(selectedIndex);
                                        // This path expects a focused number row. numberIndex must
                                        // be 0 or more here.
                                        values.addElement(model.getNumbers(record)[numberIndex][0]);
                                   }
                                   modified = true;
                                   model.shareValues(sender, values);
                              } else {
                                   showAlert(model.getString(41), model.getString(331), AlertType.INFO);
                              }
                         }
                    } else if (displayable == numberPickList && (command == List.SELECT_COMMAND || command == selectCommand)) {
                         formBuilder.setMode(1);
                         numberIndex = formBuilder.indexOf(numberPickList);
                         openSelection((String[][][]) model.items.elementAt(selectedIndex), "self", false, false);
                    }
               } else if (command == saveCommand) {
                    String value = formBuilder.getText(messengerField);
                    if (value.length() > 0) {
                         String[][][] record = (String[][][]) model.items.elementAt(selectedIndex);
                         if (displayable == newMessengerForm) {
                              // A new messenger is inserted into the record, while an existing one
                              // has its first field replaced in place. Both paths then rebuild the
                              // edit form from the record.
                              String[] messenger = model.newField(value, (byte) 0, (byte) 0);
                              model.insertMessenger(record, messenger);
                         } else {
                              String[] messenger = model.getMessengers(record)[messengerIndex];
                              messenger[0] = value;
                         }
                         refreshScreen(3);
                         editForm = buildProductForm(record);
                         formBuilder.setMode(3);
                         showScreen(editForm);
                    } else {
                         showAlert(model.getString(41), model.getString(380), AlertType.INFO);
                    }
               }
          } else if (command == saveCommand) {
               String number = formBuilder.getText(numberField);
               if (number.length() > 0) {
                    // The number type is the row index of the type choice, stored as a byte.
                    byte type = (byte) formBuilder.indexOf(numberTypeGroup);
                    String[][][] record = (String[][][]) model.items.elementAt(selectedIndex);
                    String description = "";
                    // The description field is read only for records with details. Otherwise an
                    // empty description is stored.
                    if (model.hasDetails(record)) description = formBuilder.getText(nameField);
                    if (displayable == newNumberForm) {
                         String[] entry = model.newEntry(number, description, (byte) 0, "", (short) 0, (byte) 0, "", type);
                         model.insertField(record, entry);
                    } else {
                         String[] entry = model.getNumbers(record)[numberIndex];
                         entry[0] = number;
                         // Number entries have 8 fields, with the value at 0 and the description
                         // at 7. The recipient code relies on that length to tell numbers from
                         // messengers.
                         entry[7] = description;
                         model.updateType(entry, type);
                    }
                    refreshScreen(3);
                    editForm = buildProductForm(record);
                    // Mode 3 is used for plain edits and mode 1 while adding or importing.
                    formBuilder.setMode(!adding && !importing ? 3 : 1);
                    showScreen(editForm);
                    // The adding flag stays set while the hint is shown and is cleared otherwise.
                    if (adding && showHint) {
                         showTextForm(model.getString(33), model.getString(295), 13);
                    } else {
                         adding = false;
                    }
               } else {
                    showAlert(model.getString(41), model.getString(331), AlertType.INFO);
               }
          }
          if (displayable == recipientDetailForm && command == okCommand) {
               // Messengers are offered only for codes 4, 7, 8 and 9, and only in model.mode 2.
               boolean withMessengers = (pendingAction == 4 || pendingAction == 7 || pendingAction == 8 || pendingAction == 9) && model.mode == 2;
               int index = formBuilder.indexOf(recipientList);
               int skipCurrent = 0;
               // the record being edited is not listed, so later rows are shifted by one
               if (!inEditMode && index - extraRecipients.size() >= selectedIndex && selectedIndex < model.items.size() - 1) {
                    skipCurrent = 1;
               }
               // Typed addresses come first and the current record is skipped. With 2 typed
               // addresses and selectedIndex 3, row 5 gives 5-2=3, which is shifted to items[4].
               String[][][] record = (String[][][]) model.items.elementAt(index - extraRecipients.size() + skipCurrent);
               String[][] numbers = model.getNumbers(record);
               String[][] messengers = model.getMessengers(record);
               int length = numbers.length;
               if (withMessengers) length += messengers.length;
               // The array matches the form's checkboxes, with numbers first and then messengers
               // when those are offered.
               boolean[] checked = new boolean[length];
               formBuilder.getSelection(displayable, checked);
               boolean anyChecked = false;
               Vector chosen = new Vector();
               for (int n = 0; n < checked.length; n++) {
                    if (checked[n]) {
                         anyChecked = true;
                         String[] copy;
                         if (n < numbers.length) {
                              // Entries are copied into new arrays, so later in-place edits of the
                              // record's entries do not change a stored selection.
                              copy = new String[numbers[n].length];
                              System.arraycopy(numbers[n], 0, copy, 0, numbers[n].length);
                         } else {
                              copy = new String[messengers[n - numbers.length].length];
                              System.arraycopy(messengers[n - numbers.length], 0, copy, 0, messengers[n - numbers.length].length);
                         }
                         chosen.addElement(copy);
                    }
               }
               if (anyChecked) {
                    // An empty choice removes the key instead of storing an empty Vector, so the
                    // isEmpty() checks reflect real selections.
                    selectedRecipients.put("" + model.getId(record), chosen);
                    formBuilder.updateItem(recipientList, index, model.getTitle(record), pickIcon(record, true));
               } else {
                    selectedRecipients.remove("" + model.getId(record));
                    formBuilder.updateItem(recipientList, index, model.getTitle(record), pickIcon(record, false));
               }
               formBuilder.setMode(1);
          }
          // Every command on the recipient list ends in the return at the bottom of this block.
          if (displayable == recipientList) {
               int extraCount = extraRecipients.size();
               if (command == List.SELECT_COMMAND || command == selectCommand) {
                    if (extraCount <= 0 && model.items.size() <= 0) {
                         showAlert(model.getString(41), model.getString(285), AlertType.INFO);
                    } else {
                         int index = formBuilder.indexOf(displayable);
                         // Rows below the count of typed addresses are typed addresses, in the
                         // same order as extraRecipients. Selecting one toggles its value between
                         // the address and the bare prefix, and the icon changes with it.
                         if (index < extraCount) {
                              String address = (String) extraRecipients.elementAt(index);
                              if (selectedRecipients.containsKey("_NUM_" + address)) {
                                   if (!selectedRecipients.get("_NUM_" + address).equals("_NUM_")) {
                                        selectedRecipients.put("_NUM_" + address, "_NUM_");
                                        formBuilder.updateItem(displayable, index, address, icons[2]);
                                   } else {
                                        selectedRecipients.put("_NUM_" + address, address);
                                        formBuilder.updateItem(displayable, index, address, icons[4]);
                                   }
                              } else if (selectedRecipients.containsKey("_MAIL_" + address)) {
                                   if (!selectedRecipients.get("_MAIL_" + address).equals("_MAIL_")) {
                                        selectedRecipients.put("_MAIL_" + address, "_MAIL_");
                                        formBuilder.updateItem(displayable, index, address, icons[2]);
                                   } else {
                                        selectedRecipients.put("_MAIL_" + address, address);
                                        formBuilder.updateItem(displayable, index, address, icons[4]);
                                   }
                              }
                         } else {
                              boolean withMessengers = (pendingAction == 4 || pendingAction == 7 || pendingAction == 8 || pendingAction == 9) && model.mode == 2;
                              int skipCurrent = 0;
                              if (!inEditMode && index - extraCount >= selectedIndex && selectedIndex < model.items.size() - 1) {
                                   skipCurrent = 1;
                              }
                              String[][][] record = (String[][][]) model.items.elementAt(index - extraCount + skipCurrent);
                              String title = model.getTitle(record);
                              short id = model.getId(record);
                              String[][] numbers = model.getNumbers(record);
                              String[][] messengers = model.getMessengers(record);
                              new StringBuffer().append("include messenger: ").append(withMessengers).toString();
                              new StringBuffer().append("contactMessengers: ").append(messengers.length).toString();
                              new StringBuffer().append("contactNumbers: ").append(numbers.length).toString();
                              // A contact with at most one choice is toggled directly without the
                              // detail form. In model.mode 2 its messengers count toward that
                              // limit.
                              if (numbers.length <= 1 && (model.mode != 2 || numbers.length + messengers.length <= 1)) {
                                   if (selectedRecipients.containsKey("" + id)) {
                                        selectedRecipients.remove("" + id);
                                        formBuilder.updateItem(displayable, index, title, pickIcon(record, false));
                                   } else {
                                        String[][] allNumbers = model.getNumbers(record);
                                        // A contact with no numbers and no messenger in scope
                                        // stores nothing and stays unselected.
                                        if (allNumbers.length > 0) {
                                             String[] copy = new String[allNumbers[0].length];
                                             System.arraycopy(allNumbers[0], 0, copy, 0, allNumbers[0].length);
                                             Vector chosen = new Vector();
                                             chosen.addElement(copy);
                                             selectedRecipients.put("" + id, chosen);
                                             formBuilder.updateItem(displayable, index, title + "(" + copy[0] + ")", pickIcon(record, true));
                                        }
                                        String[][] allMessengers;
                                        if (withMessengers && (allMessengers = model.getMessengers(record)).length > 0) {
                                             String[] copy = new String[allMessengers[0].length];
                                             System.arraycopy(allMessengers[0], 0, copy, 0, allMessengers[0].length);
                                             Vector chosen = new Vector();
                                             chosen.addElement(copy);
                                             selectedRecipients.put("" + id, chosen);
                                             formBuilder.updateItem(displayable, index, title + "(" + copy[0] + ")", pickIcon(record, true));
                                        }
                                   }
                              } else {
                                   boolean[] checked = null;
                                   if (selectedRecipients.containsKey("" + id)) {
                                        Vector chosen = (Vector) selectedRecipients.get("" + id);
                                        int length = numbers.length;
                                        if (withMessengers) length += model.getMessengers(record).length;
                                        checked = new boolean[length];
                                        // entries of 8 fields are numbers, the others are messengers
                                        for (int n = 0; n < chosen.size(); n++) {
                                             boolean matched = false;
                                             if (((String[]) chosen.elementAt(n)).length == 8) {
                                                  for (int m = 0; m < numbers.length && !matched; m++) {
                                                       if (model.sameText(((String[]) chosen.elementAt(n))[0], numbers[m][0])) {
                                                            matched = true;
                                                            checked[m] = true;
                                                       }
                                                  }
                                             } else {
                                                  for (int m = 0; m < messengers.length && !matched; m++) {
                                                       if (((String[]) chosen.elementAt(n))[0] == messengers[m][0]) {
                                                            int position = numbers.length + m;
                                                            matched = true;
                                                            checked[position] = true;
                                                       }
                                                  }
                                             }
                                        }
                                   }
                                   // checked stays null for a contact with no stored selection, so
                                   // the detail form opens with nothing ticked.
                                   recipientDetailForm = createFormPage(null, record, 2, withMessengers, checked);
                                   formBuilder.addCommand(recipientDetailForm, okCommand);
                                   formBuilder.addCommand(recipientDetailForm, cancelCommand);
                                   showScreen(recipientDetailForm);
                              }
                         }
                    }
               }
               if (command == nextCommand || command == reviewCommand || command == okCommand || command == backCommand || command == doneCommand) {
                    // An empty selection is accepted only for codes 7, 8 and 9, or code 4 in
                    // model.mode 2.
                    if (selectedRecipients.isEmpty() && pendingAction != 7 && pendingAction != 8 && pendingAction != 9 && (pendingAction != 4 || model.mode != 2)) {
                         showAlert(model.getString(41), model.getString(285), AlertType.INFO);
                    } else {
                         refreshItems();
                    }
               }
               if (command == addNumberCommand) {
                    numberEntryForm = buildSearchForm2();
                    formBuilder.showForm(numberEntryForm);
               }
               if (command == addMailCommand) {
                    mailEntryForm = buildNoteForm();
                    showScreen(mailEntryForm);
               }
               if (command == searchCommand) {
                    searchBox = createTextBox(model.getString(138), model.getString(338), "");
                    showScreen(searchBox);
               }
               if (command == shareCommand) {
                    if (!selectedRecipients.isEmpty()) {
                         pendingAction = 5;
                         refreshItems();
                    } else {
                         showAlert(model.getString(41), model.getString(285), AlertType.INFO);
                    }
               }
               if (command == cancelCommand) {
                    pendingAction = 0;
               }
               return;
          }
          if (displayable == searchBox) {
               if (command == searchCommand) {
                    formBuilder.setMode(1);
                    // With no pending action, true is passed as the second argument. Otherwise
                    // inEditMode decides it.
                    matchIndices = searchRecords(formBuilder.getTextValue(displayable), pendingAction == 0 ? true : inEditMode);
                    if (matchIndices != null && matchIndices.size() > 0) {
                         Vector matches = new Vector();
                         for (int n = 0; n < matchIndices.size(); n++) {
                              // matchIndices holds positions in model.items. The match list
                              // handler maps the chosen match back through it.
                              matches.addElement(model.items.elementAt(((Integer) matchIndices.elementAt(n)).intValue()));
                         }
                         matchList = updateSummaryFields(matches);
                         showScreen(matchList);
                         return;
                    }
                    showAlert(model.getString(41), model.getString(44), AlertType.INFO);
                    return;
               }
          } else if (displayable == mailEntryForm) {
               if (command == okCommand) {
                    String address = formBuilder.getText(mailField);
                    if (address.length() > 0) {
                         // On an empty list, row 0 is focused before the first row is inserted.
                         if (extraRecipients.size() == 0 && model.items.size() == 0) {
                              formBuilder.setFocus(recipientList, 0);
                         }
                         formBuilder.setMode(1);
                         // Typed addresses are inserted at row 0 and at index 0 of extraRecipients
                         // together. This keeps row i equal to extraRecipients[i]. A new address
                         // starts selected.
                         formBuilder.addItem(recipientList, 0, address, null);
                         formBuilder.selectItem(recipientList, 0, true);
                         selectedRecipients.put("_MAIL_" + address, address);
                         extraRecipients.insertElementAt(address, 0);
                         formBuilder.updateItem(recipientList, 0, address, icons[4]);
                    } else {
                         showAlert(model.getString(41), model.getString(380), AlertType.INFO);
                    }
                    return;
               }
          } else if (displayable == numberEntryForm) {
               if (command == okCommand) {
                    String number = formBuilder.getText(numberField);
                    if (number.length() > 0) {
                         if (extraRecipients.size() == 0 && model.items.size() == 0) {
                              formBuilder.setFocus(recipientList, 0);
                         }
                         formBuilder.setMode(1);
                         formBuilder.addItem(recipientList, 0, number, null);
                         formBuilder.selectItem(recipientList, 0, true);
                         selectedRecipients.put("_NUM_" + number, number);
                         extraRecipients.insertElementAt(number, 0);
                         formBuilder.updateItem(recipientList, 0, number, icons[4]);
                    } else {
                         showAlert(model.getString(41), model.getString(331), AlertType.INFO);
                    }
                    return;
               }
          } else {
               if (displayable == importNameForm) {
                    if (command == saveCommand) {
                         // The imported record takes the typed name before it is added. importing
                         // is cleared for any command on this form.
                         importedRecord[0][0][0] = formBuilder.getText(nameField);
                         selectedIndex = model.addRecord(importedRecord);
                         formBuilder.addItem(contactList, selectedIndex + getVisibleCount(), model.getTitle(importedRecord), getItemIcon(importedRecord));
                         formBuilder.selectItem(contactList, selectedIndex + getVisibleCount(), true);
                         refreshScreen(3);
                         editForm = buildProductForm(importedRecord);
                         formBuilder.setMode(1);
                         showScreen(editForm);
                         if (showHint) {
                              showTextForm(model.getString(33), model.getString(295), 13);
                         }
                    }
                    importing = false;
                    return;
               }
               if (displayable == addFieldMenu) {
                    String[][][] record = (String[][][]) model.items.elementAt(selectedIndex);
                    if (command == List.SELECT_COMMAND || command == okCommand) {
                         // Menu rows are 0 for a new number, 1 for a new messenger and 2 for
                         // picking contacts under code 6.
                         switch (formBuilder.indexOf(addFieldMenu)) {
                              case 0:
                                   newNumberForm = buildPersonForm(null, false, record);
                                   showScreen(newNumberForm);
                                   break;
                              case 1:
                                   newMessengerForm = buildAddressForm(null, false, record);
                                   showScreen(newMessengerForm);
                                   break;
                              case 2:
                                   pendingAction = 6;
                                   recipientList = createMainForm(model.getString(174), false, false, false, okCommand);
                                   showScreen(recipientList);
                                   break;
                              default:
                                   break;
                         }
                    }
                    if (command == backToContactCommand) {
                         formBuilder.setMode(1);
                         editForm = buildProductForm(record);
                         showScreen(editForm);
                    }
                    return;
               }
               if (displayable == matchList) {
                    if (command == okCommand || command == List.SELECT_COMMAND) {
                         Object target = pendingAction != 0 ? recipientList : contactList;
                         int matchIndex = formBuilder.indexOf(matchList);
                         int recordIndex = ((Integer) matchIndices.elementAt(matchIndex)).intValue();
                         int extraCount = extraRecipients != null ? extraRecipients.size() : 0;
                         // The recipient list leaves out the current record, so matches at or
                         // after it sit one row higher. With 2 typed addresses, selectedIndex 3
                         // and match 5, row 6 is selected.
                         if (!inEditMode && recordIndex >= selectedIndex && target != contactList) {
                              formBuilder.selectItem(target, recordIndex + extraCount - 1, true);
                         } else {
                              int offset;
                              if (target == contactList) {
                                   offset = getVisibleCount();
                              } else {
                                   offset = extraCount;
                              }
                              formBuilder.selectItem(target, recordIndex + offset, true);
                         }
                         formBuilder.setMode(1);
                         return;
                    }
               } else if (displayable == nameEditBox) {
                    if (command == nextCommand) {
                         String text = formBuilder.getTextValue(nameEditBox);
                         if (text.length() > 0) {
                              formBuilder.setMode(1);
                              submitNewName(formBuilder.getTextValue(nameEditBox));
                         } else {
                              showAlert(model.getString(41), model.getString(331), AlertType.INFO);
                         }
                         return;
                    }
               } else if (displayable == menuList) {
                    formBuilder.setMode(1);
                    if (command == addCommand) {
                         if (formBuilder.indexOf(menuChoice) == 0) {
                              if (model.items.size() < 500) {
                                   cachedRecord = buildTextPrompt(model.getString(268), "", true);
                                   showScreen(cachedRecord);
                              } else {
                                   showAlert(model.getString(41), model.getString(28), AlertType.INFO);
                              }
                         } else if (model.items.size() > 0) {
                              contactPickList = createListForm(model.getString(7));
                              showScreen(contactPickList);
                         } else {
                              showAlert(model.getString(41), model.getString(44), AlertType.INFO);
                         }
                    }
                    if (command == closeCommand) {
                         if (showHint) {
                              showTextForm(model.getString(33), model.getString(295), 13);
                              return;
                         }
                         adding = false;
                         return;
                    }
               } else if (displayable == contactPickList) {
                    if (model.items.size() > 0 && (command == okCommand || command == List.SELECT_COMMAND)) {
                         formBuilder.setMode(1);
                         selectedIndex = formBuilder.indexOf(contactPickList);
                         // The contact list row is the picked index plus 3 header rows (1 without
                         // flag 32) plus the filtered section.
                         formBuilder.selectItem(contactList, selectedIndex + (model.hasFlag(32) ? 3 : 1) + model.getFilteredItems(false).size(), true);
                         String[][][] record = (String[][][]) model.items.elementAt(selectedIndex);
                         // A default entry is appended and then edited. The new entry is taken to
                         // be the last number of the record.
                         model.insertField(record, (String[]) model.defaultEntries.elementAt(0));
                         currentRecordId = model.getId(record);
                         String[][] numbers = model.getNumbers(record);
                         numberIndex = numbers.length - 1;
                         editNumberForm = buildPersonForm(numbers[numberIndex], true, record);
                         showScreen(editNumberForm);
                         return;
                    }
               } else if ((displayable == sendOptionsList || displayable == messengerOptionsList) && (command == okCommand || command == List.SELECT_COMMAND)) {
                    int choice = formBuilder.indexOf(displayable);
                    // without the first option the remaining rows shift up by one
                    if (!model.hasFlag(32) || displayable == messengerOptionsList) choice++;
                    // Choice 0 opens the selection directly and choices 1 to 3 start a message
                    // with different arguments. After the shift above, choice 0 is reachable only
                    // from sendOptionsList with flag 32.
                    switch (choice) {
                         case 0:
                              // The state update and opening of the selection are wrapped in a
                              // single batch on formBuilder.
                              formBuilder.beginBatch();
                              updateState(1);
                              openSelection((String[][][]) model.items.elementAt(selectedIndex), "self", false, false);
                              formBuilder.endBatch();
                              return;
                         case 1:
                              showMessage(5, (byte) 2, autoReply, false);
                              return;
                         case 2:
                              showMessage(3, (byte) 2, autoReply, false);
                              return;
                         case 3:
                              showMessage(3, (byte) 1, autoReply, false);
                              break;
                         default:
                              break;
                    }
               }
          }
     }
}
