import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
* The application MIDlet. Handles commands and manages screen transitions.
*/
public class MainMidlet extends MIDlet implements CommandListener {
	// J2ME display reference
	public Display display;

	// form builder abstraction
	public FormBuilder formBuilder;

	// application state model
	public AppState model;

	/**
	 * Screens and items are kept as Object and are only handled through formBuilder.
	 */
	public Object connectScreen, addressScreen, composeScreen, backupChoice;
	public Object choiceScreen, codeScreen, attachForm, choiceValue, editForm;
	public Object currentItem, contactList;
	public Object deleteItem, messageScreen, exitItem, importItem, confirmForm, aboutItem, bookmarkScreen;
	public Object importScreen;
	public Object exportScreen, fontScreen, searchScreen, helpScreen, statusScreen, detailScreen;
	public Object composeForm, activeAlert, nameItem, inboxScreen, groupListScreen;
	public Object accountScreen, advancedItem, alertForm, modeItem;
	public Object sizeChoice, dialogItem, remoteItem, flagChoice, limitItem, stateItem;
	public Object typeChoice, presetChoice, cipherChoice, historyItem, alertScreen, settingsScreen, sectionItem;
	public Object menuList;
	public Object nameField, remoteField, limitField, keyField;
	public Object indexField, askField, difficultyItem, keysChoice, choiceField, flagField;
	public Object soundChoice, languageChoice, cipherField, infoAlert;

	public Command okCommand, backCommand, backCommand2, addCommand;
	public Command clearCommand, copyCommand2, helpCommand, aboutCommand;
	public Command exitCommand2, backCommand3, confirmCommand2, refreshCommand;
	public Command selectCommand, connectCommand, confirmCommand;

	// contact list state
	public int cursorRow = -1;
	public int focusIndex = -1;
	public int recordIndex = -1;

	public Vector entries;
	public boolean dirty = false;

	public boolean suppressEvents = false;

	public Object[] currentRecord;

	// icon arrays
	public Image[] icons;
	public Image[] smallIcons;
	public Image defaultIcon;
	public int lastKeyCode = -1;
	public Vector activeAlerts;
	/**
	 * One show-once hint marker per screen code; the length 73 bounds every index check.
	 */
	public boolean[] featureFlags = new boolean[73];
	public boolean adding = false;
	public boolean waiting = false;

	public Vector changedLabels;

	private String[][][] messageHistory;
	private boolean busy2 = false;
	private boolean cacheMode = false;
	private byte pendingState = 0;
	/**
	 * -1 means no page is selected for the upload in case 13.
	 */
	private short currentIndex = -1;
	public boolean started = false;

	public int currentMode = 0;
	public int lastCommandCode = 0;

	// navigation tracking
	public int depth;
	public int navDepth;
	public boolean calling = false;
	public boolean askedOnce = false;
	public String[] columnLabels;

	// system command handler
	public final void handleCommand(Command command, Object screen) {
		// confirmation dialog answered
		if (screen == settingsScreen) {
			formBuilder.beginUpdate();
			formBuilder.setState(1);

			// Only addCommand counts as a yes. Any other command on the confirmation screen is
			// taken as a no.
			boolean result = command == addCommand;
			// currentMode records which question the confirmation screen was asking, as passed to
			// showTextForm (for example 13 for the cacheMode prompt and 8 for a backup restore).
			switch (currentMode) {
				case 1:
				if (result) exit();
				break;

				case 2:
				if (result) {
					formBuilder.beginUpdate();
					// cursorRow must be a valid favorites index here. It is reset by
					// clearSelection only after the removal.
					model.favorites.removeElementAt(cursorRow);
					if (contactList != null) {
						// The list index is offset by getVisibleCount(), because the favorites
						// list and the on-screen list do not share numbering.
						formBuilder.markIndex(contactList, cursorRow + getVisibleCount());
						formBuilder.setSelectedIndex(contactList, 0, true);
					}
					model.saveFavorites(true);
					clearSelection();
					refreshScreen(1);
					formBuilder.endUpdate();
					setStoreMode(3);
				}
				break;

				case 3:
				if (result) {
					formBuilder.setState(1);
				}
				break;

				case 6:
				model.setFlag(33554432, result);
				setStoreMode(1);
				currentItem = buildCommunicatorForm();
				showScreenRecorded(currentItem, true);
				break;

				case 7:
				if (result) startGame();
				break;

				case 8:
				if (result) {
					// Restore runs only when backups exist. It uses the currently selected history
					// entry.
					if (model.backups.length > 0) {
						alertScreen = createTextScreen(model.label(406), 1540);
						formBuilder.attach(alertScreen, backCommand3);
						formBuilder.setCurrent(alertScreen);
						int idx = formBuilder.getItemIndex(historyItem);
						new StringBuffer().append("restore index: ").append(idx).toString();
						model.restoreBackup(model.backupPaths[idx], model.backupNames[idx]);
					}
				}
				break;

				case 9:
				if (result) {
					importScreen = buildTextPrompt("", "", false);
					showScreen(importScreen);
				} else {
					formBuilder.setState(1);
					// Declining here while cacheMode is set reopens the mode 13 question.
					if (cacheMode) showTextForm(model.label(33), model.label(295), 13);
				}
				break;

				case 10:
				if (result) {
					alertScreen = createTextScreen(model.label(370), 1540);
					formBuilder.attach(alertScreen, backCommand3);
					formBuilder.setCurrent(alertScreen);
					model.setFlag(2049, true);
					model.applyChange(32773, (short) 0, true, null);
					setStoreMode(1);
					model.setFlag(129, true);
				} else model.setFlag(129, AppInfo.defaultValue);
				checkDaily();
				break;

				case 11:
				if (result) {
					model.screenMode = 2;
					model.applyChange(1542, (short) 0, true, null);
				}
				else openPendingScreen();
				break;

				case 12:
				if (result) {
					alertScreen = createTextScreen(new StringBuffer().append(model.label(357)).append(".").append(".").append(".").toString(), 32770);
					formBuilder.setCurrent(alertScreen);
					model.showRoot();
				} else {
					formBuilder.setState(1);
					checkDaily();
				}
				break;

				case 13:
				// cacheMode and adding are cleared whatever the answer.
				cacheMode = false;
				adding = false;
				if (result) {
					alertScreen = createTextScreen(model.label(406), 1543);
					formBuilder.setCurrent(alertScreen);

					Vector names = new Vector();
					Vector nicks = new Vector();

					for (int i = 0; i < model.rows.size(); i++) {
						String[] row = (String[]) model.rows.elementAt(i);
						byte rf = model.itemFlags(row);
						// Rows with either of the two low item flags set are left out of the
						// upload.
						if ((rf & 3) != 0) continue;
						String en = ((String[]) model.rows.elementAt(i))[0];

						boolean uploadQueued = false;

						// Without a page index (-1), every row is queued under its own name. With
						// one, a matching page row gets a time stamp in column 5 and supplies the
						// nick: column 7 on the root page, otherwise the page title.
						if (currentIndex >= 0) {
							String[][][] p = busy2 ? messageHistory : model.getPages(currentIndex);
							String[][] mr = model.getRows(p);
							for (int j = 0; j < mr.length; j++) {
								String rgb = mr[j][0];
								if (model.sameKey(rgb, en)) {
									// stamp the matching row with the current time
									mr[j][5] = new StringBuffer().append("").append(System.currentTimeMillis()).toString();
									model.saveRow(mr[j], rf);
									// A name is queued at most once, even if several page rows
									// match it.
									if (!uploadQueued) {
										names.addElement(en);
										nicks.addElement(model.isRootPage(p) ? mr[j][7] : model.pageTitle(p));
									}
									uploadQueued = true;
								}
							}
						}

						if (!uploadQueued) {
							names.addElement(en);
							nicks.addElement(en);
						}
					}

					// reset flag
					busy2 = false;

					model.applyNames(names, nicks, (byte) 0);
					currentIndex = -1;
				}
				break;

				case 14:
				if (result) {
					model.autoRefresh = false;
					if (formBuilder.getCurrentItem() == accountScreen) {
						accountScreen = buildOptionsForm2();
						formBuilder.setState(1);
						formBuilder.setCurrent(accountScreen);
					}
					model.persist();
				}
				break;

				case 15:
				if (result) {
					alertScreen = createTextScreen(model.label(406), 0);
					formBuilder.setCurrent(alertScreen);
					model.reloadRecords();
					setStoreMode(-1);
					clearSelection();
					formBuilder.setSelectedIndex(contactList, 0, true);
					formBuilder.setState(1);
				}
				break;

				case 16:
				case 17:
				if (result) {
					formBuilder.beginUpdate();
					alertScreen = createTextScreen(model.label(406), 0);
					formBuilder.attach(alertScreen, backCommand3);
					formBuilder.setCurrent(alertScreen);
					model.setRecordFlag(model.findIndex(model.recordList, recordIndex, 0), currentMode == 17);
					formBuilder.endUpdate();
				}
				break;

				case 18:
				if (result) {
					// A record counts as live unless column 13 holds 2 or flag bit 0x20 is set.
					// Only live records are sent through saveValue. Others are just dropped from
					// deletedRecords.
					boolean isLive = ((Integer) currentRecord[13]).intValue() != 2 && (model.getRecordFlags(currentRecord) & 0x20) == 0;
					if (isLive) {
						alertScreen = createTextScreen(model.label(406), 0);
						formBuilder.attach(alertScreen, backCommand3);
						showScreen(alertScreen);
						model.saveValue((String) currentRecord[7], AppState.getColumn(columnLabels, 0));
					} else {
						model.deletedRecords.removeElement(currentRecord);
						setStoreMode(6);
						refreshRecords();
					}
				}
				break;

				case 19:
				if (result) {
					// suppressEvents is true only while setState runs.
					suppressEvents = true;
					formBuilder.setState(1);
					navDepth--;
					suppressEvents = false;
				}
				break;

				default:
				break;
			}
			// Closes the beginUpdate made on entry; case 2 nests its own pair inside it.
			formBuilder.endUpdate();
		}

		// detect closing of an alert
		if (activeAlerts != null && activeAlerts.contains(screen)) {
			formBuilder.setState(1);
			activeAlerts.removeElement(screen);
		}

		// alert events
		if (screen == alertScreen) {
			if (command == backCommand3) {
				if (lastKeyCode == 256) formBuilder.setState(1);
				handleCommandKey(lastKeyCode);
				adding = false;
			}
			if (command == connectCommand && lastKeyCode == 256) {
				formBuilder.setState(1);
				// While any of these modes is active, the alert is shown again with connectCommand
				// attached.
				if (busy2 || cacheMode || adding) {
					formBuilder.attach(alertScreen, connectCommand);
					formBuilder.setCurrent(alertScreen);
				}
				handleCommandKey(lastKeyCode);
			}
			if (command == backCommand) {
				formBuilder.setState(1);
				if (adding) {
					menuList = buildMessageForm();
					showScreen(menuList);
				} else if (busy2) {
					showTextForm(model.label(1), model.label(82), 9);
				} else if (cacheMode) {
					showTextForm(model.label(33), model.label(295), 13);
				}
			}
		}

		// info alert
		if (screen == infoAlert && command == confirmCommand) {
			formBuilder.beginUpdate();
			currentItem = buildCommunicatorForm();
			showScreenRecorded(currentItem, true);
			activeAlert = createFolderList();
			showScreen(activeAlert);
			formBuilder.endUpdate();
		}

		// menu events
		if (screen == accountScreen) {
			// run options item
			if (command == List.SELECT_COMMAND || command == selectCommand) {
				int flag = indexToOption(formBuilder.getItemIndex(accountScreen));
				if (flag == 1048576) {
					advancedItem = buildTilesForm();
					showScreen(advancedItem);
				} else if (flag == 34) {
					dialogItem = buildFlagItem(256, 146, 26, 34, false);
					showScreen(dialogItem);
				} else if (flag == 18) {
					dialogItem = buildFlagItem(314, 146, 26, 18, true);
					showScreen(dialogItem);
				} else if (flag == 33554432) {
					dialogItem = buildFlagItem(344, 146, 26, 33554432, true);
					showScreen(dialogItem);
				} else if (flag == 4096) {
					dialogItem = buildFlagItem(31, 146, 26, 4096, true);
					showScreen(dialogItem);
				} else if (flag == 134217728) {
					sizeChoice = buildKeysForm();
					showScreen(sizeChoice);
				} else if (flag == 33) {
					sectionItem = createAboutScreen();
					showScreen(sectionItem);
				} else if (flag == 257) {
					limitItem = buildVersionForm();
					showScreen(limitItem);
				} else if (flag == 262145) {
					stateItem = buildStatsForm();
					showScreen(stateItem);
				} else if (flag == 131073) {
					dialogItem = buildFlagItem(282, 146, 26, 131073, true);
					showScreen(dialogItem);
				} else if (flag == 524289) {
					showTextForm(model.label(325), model.label(52), 15);
				} else if (flag == 129) {
					if (!showNetworkError()) {
						flagChoice = buildAboutForm();
						showScreen(flagChoice);
					}
				} else if (flag == 8388608) {
					alertScreen = createTextScreen(new StringBuffer().append(model.label(357)).append(".").append(".").append(".").toString(), 32770);
					formBuilder.setCurrent(alertScreen);
					model.showRoot();
				} else if (flag == 131072) {
					alertForm = buildTimerForm(false);
					showScreen(alertForm);
				} else if (flag == 4194305) {
					calling = true;
					askedOnce = false;
					if (!model.hasFlag(2097153)) {
						alertScreen = createTextScreen(model.label(406), 0);
						showScreen(alertScreen);
						model.startSync();
					} else {
						showAlert(model.label(358), model.label(248), AlertType.INFO);
					}
				} else if (flag == 33554433) {
					typeChoice = buildSoundForm();
					showScreen(typeChoice);
				} else if (flag == -2147483647) {
					alertScreen = createTextScreen(model.label(131), 0);
					showScreen(alertScreen);
					model.setBusy(true);
				} else if (flag == 134217729) {
					cipherChoice = buildLanguageForm();
					showScreen(cipherChoice);
				} else if (flag == 8388609) {
					presetChoice = buildLanguageChoice();
					showScreen(presetChoice);
				} else if (flag == 536870913) {
					dialogItem = buildFlagItem(221, 146, 26, 536870913, true);
					showScreen(dialogItem);
				} else if (flag == 262144) {
					modeItem = buildDifficultyForm();
					showScreen(modeItem);
				} else if (flag == 8192) {
					dialogItem = buildFlagItem(38, 146, 26, 8192, true);
					showScreen(dialogItem);
				} else if (flag == 513) {
					remoteItem = buildVolumeForm();
					showScreen(remoteItem);
				} else if (flag == 2097152) {
					if (!showNetworkError()) {
						int count = model.favorites.size();
						showTextForm(model.label(219), new StringBuffer().append(model.label(140)).append(" ").append(count).append(" ").append(model.label(138)).append(".").append(" ").append('(').append(model.label(155)).append(')').append("\n").append("\n").append(model.label(178)).toString(), 7);
					}
				} else if (flag == 4096) {
					dialogItem = buildFlagItem(31, 146, 26, 4096, true);
					showScreen(dialogItem);
				} else if (flag == 4194304) {
					if (!showNetworkError()) showPauseScreen();
				} else {
					// toggles simple flags
					model.toggleFlag(flag);
					accountScreen = buildOptionsForm2();
					formBuilder.setState(1);
					formBuilder.setCurrent(accountScreen);
					int idx = 0;
					try {
						while (indexToOption(idx) != flag) idx++;
						formBuilder.setSelectedIndex(accountScreen, idx, true);
					} catch (Exception e) { }
					updateMenuState(flag);
				}
			}
			if (command == backCommand2) {
				if (!model.hasFlag(16) && !model.hasFlag(32)) {
					showHelpEntry(3);
					// Nulling the command keeps the shared backCommand2 handler further down from
					// calling refreshScreen(1), so the help entry stays on screen. Option branches
					// below null it for the same reason once they have shown their own screen.
					command = null;
				}
				setStoreMode(1);
			}
		}

		// on/off option dialog
		else if (screen == dialogItem) {
			if (command == backCommand2) {
				boolean i = formBuilder.getItemIndex(choiceField) == 0;
				// Nothing changes unless the chosen state differs from the current one. List index
				// 0 means on.
				if (model.hasFlag(lastCommandCode) != i) {
					model.toggleFlag(lastCommandCode);
					// update states
					if (lastCommandCode == 4096) model.setFlag(8193, true);
					else if (lastCommandCode == 8388609) model.setFlag(16777217, true);
					setStoreMode(1);
					showItemMenu(lastCommandCode);
					updateMenuState(lastCommandCode);
					command = null;
				}
			}
		}

		else if (screen == presetChoice) {
			if (command == backCommand2) {
				model.setFlag(16777217, true);
				model.languageIndex = (byte) formBuilder.getItemIndex(languageChoice);
				showItemMenu(8388609);
				setStoreMode(1);
				command = null;
			}
		}

		// sound menu events
		else if (screen == typeChoice) {
			if (command == backCommand2) {
				model.soundMode = (byte) formBuilder.getItemIndex(soundChoice);
				showItemMenu(33554433);
				setStoreMode(1);
				command = null;
			}
		}

		// cipher setup menu events
		else if (screen == cipherChoice) {
			if (command == backCommand2) {
				model.setFlag(268435457, true);
				model.cipherKey = formBuilder.getText(keyField);
				model.notifyChange((short) 278, model.cipherKey);
				model.cipherType = (byte) formBuilder.getItemIndex(cipherField);
				showItemMenu(134217729);
				setStoreMode(1);
				command = null;
			}
		}

		else if (screen == flagChoice) {
			if (command == backCommand2) {
				boolean i = formBuilder.getItemIndex(flagField) == 0;
				// Changing 129 also sets 2049, as a yes in case 10 does, and sends change 32774
				// with the new value.
				if (model.hasFlag(129) != i) {
					// apply changes
					model.setFlag(2049, true);
					model.toggleFlag(129);
					alertScreen = createTextScreen(model.label(29), 32771);
					formBuilder.setCurrent(alertScreen);

					model.applyChange(32774, (short) 0, i, null);
					command = null;
				}
			}
		}

		else if (screen == limitItem) {
			if (command == backCommand2) {
				try {
					int value = Integer.parseInt(formBuilder.getText(limitField));
					// A negative or non-numeric limit shows an error and nulls the command. An
					// unchanged value keeps the command, so the shared backCommand2 refresh still
					// runs.
					if (value < 0) {
						command = null;
						showAlert(model.label(358), model.label(339), AlertType.ERROR);
					} else if (value == AppInfo.timeout) {
						// no change
					} else {
						AppInfo.timeout = value;
						setStoreMode(1);
						showItemMenu(257);
						command = null;
					}
				} catch (NumberFormatException e) {
					// show error message
					command = null;
					showAlert(model.label(358), model.label(339), AlertType.ERROR);
				}
			}
		}

		// keys menu events
		else if (screen == sizeChoice) {
			if (command == backCommand2) {
				byte keyType = (byte) formBuilder.getItemIndex(keysChoice);
				if (keyType == model.keyType) {}
				else {
					model.keyType = keyType;
					// Favorites are re-derived for the new key type before the options form is
					// rebuilt.
					model.favorites = model.updateFavorites(model.favorites, model.keyType);
					setStoreMode(1);
					clearSelection();
					accountScreen = buildOptionsForm2();
					formBuilder.beginUpdate();
					formBuilder.setState(2);
					formBuilder.setCurrent(accountScreen);
					formBuilder.endUpdate();
					// move cursor to the option position
					selectMenuIndex(134217728);
					setStoreMode(1);
					command = null;
				}
			}
		}

		else if (screen == alertForm) {
			if (command == backCommand2 || command == okCommand) {
				String subject = formBuilder.getText(nameField);
				// okCommand always commits the subject, even when it is unchanged. backCommand2
				// commits only on a change.
				if (!subject.equals(model.subject) || command == okCommand) {
					// commit changes
					model.subject = AppState.normalizeSubject(subject);
					model.setFlag(4097, true);
					setStoreMode(1);
					if (command == backCommand2) {
						showItemMenu(131072);
						command = null;
					}
				}
				if (command == okCommand) {
					formBuilder.setState(1);
					// navDepth is raised for each input box shown. It is lowered again by
					// nameItem's back command and by a yes in case 19.
					if (model.typeCode == 2) showMessage(depth, model.typeCode, false, false);
					else {
						composeForm = createInputBox(model.typeCode, backCommand, backCommand2);
						showScreen(composeForm);
						navDepth++;
					}
				}
			}
		}

		else if (screen == nameItem) {
			if (command == backCommand) {
				composeForm = createInputBox(model.typeCode, backCommand, backCommand2);
				showScreen(composeForm);
				navDepth++;
			}
			if (command == backCommand2) {
				formBuilder.setState(1);
				navDepth--;
			}
		}

		else if (screen == modeItem) {
			if (command == backCommand2) {
				byte sortMode = (byte) formBuilder.getItemIndex(difficultyItem);
				if (sortMode == model.sortMode) {}
				else {
					model.sortMode = (byte) formBuilder.getItemIndex(difficultyItem);
					setStoreMode(1);
					showItemMenu(262144);
					command = null;

					model.applySort();
				}
			}
		}

		else if (screen == remoteItem) {
			if (command == backCommand2) {
				// save changes
				model.remoteNumber = (formBuilder.getText(remoteField));
				model.askForNumber = formBuilder.getItemIndex(askField) == 0;
				setStoreMode(1);
				showItemMenu(513);
				new StringBuffer().append("Changed RemoteCall Options: RemoteNumber = ").append(model.remoteNumber).append(" | askForNumber = ").append(model.askForNumber).toString();
				command = null;
			}
		}

		else if (screen == advancedItem) {
			if (command == backCommand2) {
				int kindIndex = formBuilder.getItemIndex(indexField);
				if (kindIndex == model.kindIndex) {}
				else {
					// apply changes
					model.kindIndex = kindIndex;
					model.setFlag(1025, true);
					setStoreMode(1);
					model.setKind(model.kindIndex);
					// The screens are rebuilt only after reset and initScreens, so they reflect
					// the new kind.
					formBuilder.reset();
					initScreens();
					currentItem = buildCommunicatorForm();
					showScreenRecorded(currentItem, true);
					accountScreen = buildOptionsForm2();
					selectMenuIndex(1048576);
					showScreen(accountScreen);

					command = null;
					// kindIndex is the list position and indexes kindNames directly.
					model.notifyChange((short) 1, model.kindNames[model.kindIndex]);
				}
			}
		}

		// restore events
		else if (screen == historyItem) {
			if (command == List.SELECT_COMMAND || command == okCommand) {
				int selected = formBuilder.getItemIndex(historyItem);
				// The chosen row indexes backupNames. Case 8 reads the same historyItem selection
				// again to pick the backup path.
				showTextForm(model.label(192), new StringBuffer().append(model.label(301)).append("\n").append(model.backupNames[selected]).append(" ").append('(').append(model.label(155)).append(')').append("\n").append("\n").append(model.label(178)).toString(), 8);
			}
			if (command == backCommand3) {
				formBuilder.setState(1);
				showHelpEntry(11);
			}
		}

		// clears several options at once
		if (command == clearCommand) {
			model.setFlag(536870912, false);
			model.setFlag(65, false);
			model.setFlag(1073741824, false);
			// Integer.MIN_VALUE is the sign-bit flag; it is cleared along with the other four.
			model.setFlag(Integer.MIN_VALUE, false);
			model.setFlag(17, false);

			accountScreen = buildOptionsForm2();
			showScreen(accountScreen);
		}

		if (command == refreshCommand) {
			formBuilder.redraw();
		}

		if (command == copyCommand2) {
			groupListScreen = buildOptionsForm();
			showScreen(groupListScreen);
		}

		if (command == confirmCommand2) {
			showMessageByCode(indexOfItem(formBuilder.getCurrentItem()));
		}

		if (command == backCommand2) {
			refreshScreen(1);
		}

		// application quit
		if (command == exitCommand2) {
			// With a formBuilder and no unsaved changes, help entry 1 is shown instead of
			// quitting. Otherwise the app exits directly.
			if (formBuilder != null && !dirty) {
				showHelpEntry(1);
				return;
			}
			exit();
		}
	}

	// update item list after menu item changed
	public final void updateMenuState(int flag) {
		boolean active = model.hasFlag(flag);
		// update states
		switch (flag) {
			case 16:
			if (active) {
				model.applySort();
				fillCommunicatorList(currentItem);
			} else {
				model.clearSort();
				fillCommunicatorList(currentItem);
			}
			break;

			case 32:
			clearSelection();
			if (active) {
				// connectCommand depends on both 32 and 4096. It is detached only when both are
				// set and attached when 32 is cleared.
				if (model.hasFlag(4096)) formBuilder.detach(currentItem, connectCommand);
			} else {
				formBuilder.attach(currentItem, connectCommand);
			}
			break;

			case 4096:
			if (active) {
				if (model.hasFlag(32)) formBuilder.detach(currentItem, connectCommand);
			} else {
				// 4096 only matters while 32 is set.
				if (model.hasFlag(32)) formBuilder.attach(currentItem, connectCommand);
			}
			break;

			case 131073:
			clearSelection();
			break;

			case 33554432:
			if (active) {
				// reset feature hints
				for (int i = 0; i < featureFlags.length; i++) {
					featureFlags[i] = false;
				}
			}
			break;

			default:
			break;
		}
	}

	// shows the options menu with the given option selected
	public final void showItemMenu(int flag) {
		accountScreen = buildOptionsForm2();
		formBuilder.setState(2);
		formBuilder.setCurrent(accountScreen);
		selectMenuIndex(flag);
	}

	// selects the menu entry of an option
	public final void selectMenuIndex(int flag) {
		int index = -1;
		int id;
		// finds option
		while ((id = indexToOption(++index)) != 0) {
			if (id == flag) break;
		}
		if (id != 0) formBuilder.setSelectedIndex(accountScreen, index, true);
	}

	// shows a progress screen and hands over to the model
	public final void resetStore() {
		alertScreen = createTextScreen(model.label(406), 0);
		formBuilder.attach(alertScreen, backCommand3);
		formBuilder.setCurrent(alertScreen);

		model.setMode(1);
	}

	public final void openPendingScreen() {
		showHelpEntry(12);
	}

	public final void showScreen(Object screen) {
		showScreenRecorded(screen, false);
	}

	public final void showScreenRecorded(Object screen, boolean remove) {
		formBuilder.setCurrent(screen);
		// Items are cleared after the new screen is made current.
		if (remove) formBuilder.clearItems();

		// show a screen's hint once
		int flag = indexOfItem(screen);
		// While flag 33554432 is set, each screen's hint is shown once. The bound 0..72 matches
		// the 73 entries of featureFlags.
		if (model.hasFlag(33554432) && flag >= 0 && flag < 73) if (!featureFlags[flag]) {
			// mark as done
			featureFlags[flag] = true;
			showMessageByCode(flag);
			setStoreMode(1);
		}
		updateCommands(false);
	}

	// shows a dialog alert
	public final void showAlert(String title, String desc, AlertType alertType) {
		if (formBuilder != null) {
			Object alert = formBuilder.createAlert(title, desc, alertType);
			// remember active alert
			if (activeAlerts == null) activeAlerts = new Vector();
			activeAlerts.addElement(alert);
			formBuilder.setCurrent(alert);
		} else {
			Alert alert = new Alert(title, desc, null, alertType);
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert);
		}
	}

	// reset state
	public final void refreshScreen(int flag) {
		formBuilder.setState(flag);
		clearInvalidRefs();
		model.refreshCaches();
		int i;
		// Same show-once hint rule as showScreenRecorded, applied to whatever screen is current
		// after the state change.
		if (model.hasFlag(33554432) && (i = indexOfItem(formBuilder.getCurrentItem())) >= 0 && i < 73) {
			if (!featureFlags[i]) {
				featureFlags[i] = true;
				showMessageByCode(i);
				setStoreMode(1);
			}
		}
		updateCommands(false);
	}
}
