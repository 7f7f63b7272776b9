import java.util.Vector;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet implements CommandListener {

	public FormBuilder formBuilder;
	public AppState model;
	public Object settingsScreen;
	public Object addressScreen;
	public Object composeScreen;
	public Object languageForm;
	public Object attachForm;
	public Object statusScreen;
	public Object currentItem2;
	public Object textViewer;
	public Object contactList;
	public Object mainScreen;
	public Object messageForm;
	public Object subPage;
	public Object detailListScreen;
	public Object alertScreen;
	public Object descriptionField;
	public Object nameField3;
	public Object codeField;
	public Object quantityField;
	public Object optionGroup;
	public Object imageChoice;
	public Object choiceGroup;
	public Command okCommand;
	public Command backCommand2;
	public Command addCommand;
	public Command cancelCommand;
	public Command cancelCommand2;
	public Command openCommand;
	public Command renameCommand;
	public Command deleteCommand;
	public Command confirmCommand2;
	public Command searchCommand;
	public Command moveCommand;
	public Command upCommand;
	public Command downCommand;
	public Command refreshCommand2;
	public Command selectCommand;
	public Command detailsCommand;
	public Command attachCommand;
	public int selectedIndex = -1;
	public int pendingIndex = -1;
	public int categoryIndex = -1;
	public int focusIndex = -1;
	public Vector entries;
	public boolean authPending = false;
	public Object[] currentRecord;
	public Image[] icons;
	public Image[] checkIcons;
	public Image[] largeIcons;
	public Image[] folderIcons;
	public Image[] placeholderIcons;
	public Image[] stateIcons;
	public Image defaultIcon;
	public int baseCount = 0;
	public boolean isNew = false;
	public boolean categoryListActive = false;

	public final Object buildSearchForm2() {
		Object form = formBuilder.createForm(model.getText(187));
		nameField3 = formBuilder.createTextField(model.getText(78), "", 40, 3);
		formBuilder.append(form, nameField3);
		formBuilder.addCommand(form, okCommand);
		formBuilder.addCommand(form, confirmCommand2);
		formBuilder.addCommand(form, backCommand2);
		return form;
	}

	public final Object buildItemForm(String[][][] item) {
		Object form = formBuilder.createList(model.getTitle(item), 3);
		addFieldChoices(form, item);
		formBuilder.setSelectCommand(form, selectCommand);
		formBuilder.addCommand(form, confirmCommand2);
		formBuilder.addCommand(form, backCommand2);
		return form;
	}

	public final Object buildNoteForm() {
		Object form = formBuilder.createForm(model.getText(15));
		quantityField = formBuilder.createTextField(model.getText(59), "", 255, 1);
		formBuilder.append(form, quantityField);
		formBuilder.addCommand(form, okCommand);
		formBuilder.addCommand(form, confirmCommand2);
		formBuilder.addCommand(form, backCommand2);
		formBuilder.addShortcut(form, 97);
		return form;
	}

	public final Object buildChoiceForm(Vector v) {
		Object form = formBuilder.createList(model.getText(138), 3);
		addVectorChoices(form, v, false);
		formBuilder.addCommand(form, confirmCommand2);
		formBuilder.addCommand(form, okCommand);
		return form;
	}

	public final void addDefaultChoices(Object form) {
		String[] strings;
		Image[] images;
		if (model.hasFeature(32) && model.hasFeature(16)) {
			strings = new String[] { model.getText(266), model.getText(354),
					model.getText(236), model.getText(327) };
			images = new Image[] { checkIcons[3], checkIcons[3],
					largeIcons[12], defaultIcon };
		} else if (model.hasFeature(16)) {
			strings = new String[] { model.getText(236), model.getText(327) };
			images = new Image[] { largeIcons[12], defaultIcon };
		} else if (model.hasFeature(32)) {
			strings = new String[] { model.getText(266), model.getText(354),
					model.getText(327) };
			images = new Image[] { checkIcons[3], checkIcons[3], defaultIcon };
		} else {
			strings = new String[] { model.getText(327) };
			images = new Image[] { defaultIcon };
		}
		addChoices(form, strings, images);
	}

	public final void reloadContacts() {
		formBuilder.beginUpdate();
		if (contactList != null) {
			formBuilder.clearList(contactList);
			addDefaultChoices(contactList);
			if (model.hasFeature(131073))
				addVectorChoices(contactList, model
						.getGroups(false), true);
			addVectorChoices(contactList, model.records,
					false);
		}
		fillCommunicatorList(currentItem2);
		formBuilder.endUpdate();
	}

	public final int getVisibleCount() {
		return baseCount
				+ (model.hasFeature(131073) ? model.getGroups(false)
						.size() : 0);
	}

	public final Object buildDetailForm() {
		Object form = formBuilder.createList(model.getText(138), 3);
		formBuilder.initList(form);
		addDefaultChoices(form);
		baseCount = formBuilder.size(form);
		if (model.hasFeature(131073))
			addVectorChoices(form, model.getGroups(false), true);
		addVectorChoices(form, model.records, false);
		if (formBuilder.size(form) > baseCount)
			formBuilder.setSelected(form, baseCount, true);
		formBuilder.setSelectCommand(form, selectCommand);
		formBuilder.addCommand(form, searchCommand);
		formBuilder.addCommand(form, confirmCommand2);
		formBuilder.addCommand(form, backCommand2);
		formBuilder.addShortcut(form, 61);
		formBuilder.addShortcut(form, 72);
		formBuilder.addShortcut(form, 97);
		return form;
	}

	public final void addItemChoices(Object formId, String[][][] item) {
		String[] strings = null;
		Image[] images = null;
		Vector strings_vec = new Vector();
		Vector images_vec = new Vector();
		if (model.isGroup(item)) {
			if (model.hasFeature(32)) {
				strings_vec.addElement(model.getText(58));
				images_vec.addElement(checkIcons[3]);
			}
			if (model.hasFeature(16)) {
				strings_vec.addElement(model.getText(126));
				images_vec.addElement(largeIcons[3]);
			}
		}
		int size = strings_vec.size();
		if (size > 0) {
			strings = new String[size];
			images = new Image[size];
			for (int i = 0; i < size; i++) {
				strings[i] = (String) strings_vec.elementAt(i);
				images[i] = (Image) images_vec.elementAt(i);
			}
		}
		if (strings != null) {
			addChoices(formId, strings, images);
		}
	}

	public final int countItemFlags(String[][][] item) {
		int count = 0;
		if (model.isGroup(item)) {
			if (model.hasFeature(32))
				count++;
			if (model.hasFeature(16))
				count++;
		}
		return count;
	}

	public final Object buildProductForm(String[][][] item) {
		Object form = formBuilder
				.createList(model.getText(model.isGroup(item) ? 345
						: 385), 3);
		formBuilder.insertChoice(form, 0, model.getTitle(item), model
						.isGroup(item) ? icons[1]
						: icons[0]);
		addItemChoices(form, item);
		addFieldChoices(form, item);
		addCheckChoices(form, item);
		int numChoices = model.getMembers(item).length
				+ model.getExtras(item).length;
		if (model.getSelection(item) < 1 && numChoices > 0)
			formBuilder.setSelected(form, 1, true);
		else if (model.getSelection(item) < numChoices + 1)
			formBuilder.setSelected(form, model.getSelection(item), true);
		formBuilder.setSelectCommand(form, selectCommand);
		if (model.hasFeature(32)
				&& model.hasFeature(4096)) {
			formBuilder.addCommand(form, detailsCommand);
			formBuilder.addShortcut(form, 7);
		}
		formBuilder.addCommand(form, upCommand);
		formBuilder.addCommand(form, downCommand);
		formBuilder.addCommand(form, deleteCommand);
		formBuilder.addShortcut(form, 61);
		formBuilder.addCommand(form, attachCommand);
		formBuilder.addCommand(form, moveCommand);
		formBuilder.addShortcut(form, 97);
		formBuilder.addCommand(form, confirmCommand2);
		formBuilder.addCommand(form, backCommand2);
		return form;
	}

	public final Object createCategoryForm(boolean isTopLevel,
			boolean withAdd) {
		String title = model.getText(261);
		Object form = formBuilder.createList(title, 3);
		formBuilder.appendChoice(form, model.getText(78),
				checkIcons[3]);
		formBuilder.appendChoice(form, model.getText(59),
				placeholderIcons[0]);
		if (isTopLevel) {
			formBuilder.appendChoice(form, model.getText(94),
					icons[0]);
		}
		formBuilder.setSelectCommand(form, okCommand);
		if (withAdd)
			formBuilder.addCommand(form, refreshCommand2);
		else
			formBuilder.addCommand(form, backCommand2);
		return form;
	}

	public final Object createFormPage(String title, String[][][] item,
			int listType, boolean showCheckboxes, boolean[] selections) {
		Object form = formBuilder.createList(title != null ? title : model
				.getTitle(item), listType);
		addFieldChoices(form, item);
		if (showCheckboxes)
			addCheckChoices(form, item);
		if (selections != null)
			formBuilder.setSelectedFlags(form, selections);
		return form;
	}

	public final Object buildAddressForm(String[] existing, boolean adding, String[][][] item) {
		Object form = formBuilder.createForm(model.getText(adding ? 273 : 15));
		codeField = formBuilder.createTextField(model.getText(59), adding ? existing[0] : "",
				255, 1);
		formBuilder.append(form, codeField);
		formBuilder.addCommand(form, renameCommand);
		formBuilder.addCommand(form, confirmCommand2);
		formBuilder.addCommand(form, backCommand2);
		return form;
	}

	public final Object buildContactForm() {
		Object form = formBuilder.createForm(model.getText(198));
		formBuilder.append(form, (Object) model.getText(372));
		nameField3 = formBuilder.createTextField(model.getText(386),
				model.formatNumber(model.ownNumber), 40, 3);
		formBuilder.append(form, nameField3);
		formBuilder.addCommand(form, okCommand);
		formBuilder.addCommand(form, attachCommand);
		formBuilder.addCommand(form, confirmCommand2);
		formBuilder.addCommand(form, backCommand2);
		formBuilder.addShortcut(form, 97);
		return form;
	}

	public final Object buildPersonForm(String[] contact, boolean editing, String[][][] item) {
		Object form = formBuilder.createForm(model.getText(editing ? 373
				: 187));
		String name = "";
		String email = "";
		byte selectedIdx = 0;
		if (contact != null) {
			name = model.formatNumber(contact[0]);
			selectedIdx = model.getNumberType(contact);
			email = contact[7];
		}
		if (model.isGroup(item)) {
			descriptionField = formBuilder.createTextField(model.getText(362), email, 80, 0);
			formBuilder.append(form, descriptionField);
		}
		nameField3 = formBuilder.createTextField(model.getText(78), name, 40, 3);
		Object group = formBuilder.createChoiceGroup(model.getText(124), 1);
		formBuilder.appendChoice(group, model.getText(200), checkIcons[0]);
		formBuilder.appendChoice(group, model.getText(359), checkIcons[1]);
		formBuilder.appendChoice(group, model.getText(304), checkIcons[2]);
		formBuilder.appendChoice(group, model.getText(336), checkIcons[3]);
		int selIdx = selectedIdx == 0 ? 0 : (selectedIdx == 1 ? 1 : (selectedIdx == 2 ? 2 : 3));
		formBuilder.setSelected(group, selIdx, true);
		optionGroup = group;
		formBuilder.append(form, nameField3);
		formBuilder.append(form, optionGroup);
		formBuilder.addCommand(form, renameCommand);
		formBuilder.addCommand(form, confirmCommand2);
		formBuilder.addCommand(form, backCommand2);
		return form;
	}

	public final Object buildTextPrompt(String title, String initial, boolean withChoice) {
		Object form = formBuilder.createForm(title);
		descriptionField = formBuilder.createTextField(model.getText(330), initial, 80, 0);
		formBuilder.append(form, descriptionField);
		if (withChoice) {
			Object choice = formBuilder.createChoiceGroup(model.getText(222), 1);
			formBuilder.appendChoice(choice, model.getText(153),
					icons[0]);
			formBuilder.appendChoice(choice, model.getText(60),
					icons[1]);
			formBuilder.append(form, choice);
			imageChoice = choice;
		}
		formBuilder.addCommand(form, renameCommand);
		formBuilder.addCommand(form, confirmCommand2);
		formBuilder.addCommand(form, backCommand2);
		return form;
	}

	public final Object buildMessageForm() {
		Object form = formBuilder.createForm(model.getText(187));
		formBuilder.append(form, (Object) model.getText(379));
		Object group = formBuilder.createChoiceGroup("", 1);
		formBuilder.appendChoice(group, model.getText(268), null);
		formBuilder.appendChoice(group, model.getText(7), null);
		choiceGroup = group;
		formBuilder.append(form, choiceGroup);
		formBuilder.addCommand(form, addCommand);
		formBuilder.addCommand(form, cancelCommand);
		return form;
	}

	public final Object createTextBox(String hint, String value, String title) {
		TextBox box = formBuilder.createTextBox(hint, title, 50, 0);
		formBuilder.addCommand(box, searchCommand);
		formBuilder.addCommand(box, backCommand2);
		return box;
	}

	public final void addVectorChoices(Object formId, Vector items,
			boolean indented) {
		int size = items.size();
		for (int i = 0; i < size; i++) {
			String[][][] item = (String[][][]) items.elementAt(i);
			if (indented) {
				formBuilder.appendChoice(formId, " " + model.getTitle(item), getStateIcon(item));
			} else {
				formBuilder.appendChoice(formId, model.getTitle(item), getItemIcon(item));
			}
		}
	}

	public final void addChoices(Object formId, String[] strings, Image[] images) {
		if (strings != null) {
			for (int i = 0; i < strings.length; i++) {
				formBuilder.appendChoice(formId, " " + strings[i], images != null ? images[i] : null);
			}
		}
	}

	public final void addFieldChoices(Object formId, String[][][] item) {
		String[][] fields = model.getMembers(item);
		for (int i = 0; i < fields.length; i++) {
			if (fields[i][7].length() > 0
					&& model.isGroup(item)) {
				formBuilder.appendChoice(formId, fields[i][7] + " " + "( "
						+ model.formatNumber(fields[i][0]) + " )",
						getFlagIcon(fields[i]));
			} else {
				formBuilder.appendChoice(formId, model.formatNumber(fields[i][0]),
						getFlagIcon(fields[i]));
			}
		}
	}

	public final void addCheckChoices(Object formId, String[][][] item) {
		String[][] flags = model.getExtras(item);
		for (int i = 0; i < flags.length; i++) {
			formBuilder.appendChoice(formId, flags[i][0], getDefaultIcon(flags[i]));
		}
	}

	public final Image pickIcon(String[][][] item, boolean flagged) {
		int idx;
		if (model.isGroup(item)) {
			idx = flagged ? 5 : 3;
		} else {
			idx = flagged ? 4 : 2;
		}
		return icons[idx];
	}

	public final Image getItemIcon(String[][][] item) {
		return icons[model.isGroup(item) ? 1 : 0];
	}

	public final Image getStateIcon(String[][][] item) {
		return stateIcons[model.isGroup(item) ? 1 : 0];
	}

	public final Image getFlagIcon(String[] field) {
		byte category = model.getFlags(field);
		if ((category & 1) != 0) {
			return checkIcons[4];
		}
		byte sort = model.getNumberType(field);
		return checkIcons[sort];
	}

	public final Image getDefaultIcon(String[] field) {
		return placeholderIcons[0];
	}

	public final Vector searchItems(String query, boolean includeSelected) {
		Vector results = new Vector();
		query = query.toLowerCase();
		String[] queryWords = AppState.split(query, ' ');
		int total = model.records.size();
		for (int i = 0; i < total; i++) {
			if (!includeSelected && i == selectedIndex)
				continue;
			String[][][] entry = (String[][][]) model
					.records.elementAt(i);
			String text = model.getTitle(entry);
			String[] words = AppState.split(text.toLowerCase(), ' ');
			boolean[] flags = new boolean[queryWords.length];
			for (int w = 0; w < words.length; w++) {
				for (int q = 0; q < queryWords.length; q++) {
					if (words[w].startsWith(queryWords[q]))
						flags[q] = true;
				}
			}
			boolean allFound = flags.length > 0;
			for (int f = 0; f < flags.length && allFound; f++)
				allFound = flags[f];
			if (allFound) {
				results.addElement(new Integer(i));
			}
		}
		return results;
	}

	public final Object buildOptionsForm() {
		Object form = formBuilder.createList(model.getText(228), 3);
		formBuilder.appendChoice(form, model.getText(195),
				folderIcons[0]);
		formBuilder.appendChoice(form, model.getText(251),
				folderIcons[1]);
		formBuilder.appendChoice(form, model.getText(369),
				folderIcons[2]);
		formBuilder.addCommand(form, confirmCommand2);
		formBuilder.addCommand(form, backCommand2);
		formBuilder.setSelectCommand(form, okCommand);
		return form;
	}

	public final Object buildPreviewForm(String message, String formattedDate) {
		Object form = formBuilder.createForm(model.getText(251));
		formBuilder.append(
				form,
				(Object) (model.getText(240)
								+ "\n"
								+ "\n"
								+ " "
								+ " "
								+ message
								+ "\n"
								+ "\n"
								+ model.getText(400)
								+ "\n" + "\n"
								+ " "
								+ " " + formattedDate + "\n" + "\n"));
		formBuilder.addCommand(form, confirmCommand2);
		formBuilder.addCommand(form, backCommand2);
		return form;
	}

	public final Object buildListForm(String[][][] items) {
		isNew = false;
		Object form = formBuilder
				.createList(model.getText(369), 3);
		if (items == null || items.length == 0) {
			formBuilder.appendChoice(form, model.getText(44),
					null);
		} else {
			for (int i = 0; i < items.length; i++) {
				String[][] item = items[i];
				Image icon = null;
				formBuilder.appendChoice(form, model.describe(item), icon);
			}
		}
		isNew = true;
		formBuilder.setSelectCommand(form, selectCommand);
		formBuilder.addCommand(form, confirmCommand2);
		formBuilder.addCommand(form, backCommand2);
		return form;
	}

	public final Object buildSummaryForm(String[][] details) {
		Object form = formBuilder.createForm(model.getText(369));
		String summary = details[0][0] + "\n" + "\n"
				+ model.getText(2) + ":" + "\n"
				+ details[1][0] + "\n" + "\n"
				+ model.getText(37) + ":" + "\n";
		for (int i = 0; i < details[2].length; i++) {
			summary += details[2][i] + "\n";
		}
		summary += "\n" + details[3][0] + " " + "="
				+ " " + details[4][0] + "\n" + "\n";
		switch (details[5][0].charAt(0)) {
			case '\u0001':
				summary += model.getText(208);
				break;
			case '\u0002':
				summary += model.getText(293);
				break;
			case '\u0003':
				summary += model.getText(393);
				break;
			case '\u0004':
				summary += model.getText(167);
				break;
		}
		summary += "\n\n";
		formBuilder.append(form, (Object) summary);
		formBuilder.addCommand(form, confirmCommand2);
		formBuilder.addCommand(form, backCommand2);
		return form;
	}

	public final Object buildLinkList(String[][] links) {
		categoryListActive = false;
		Object list = formBuilder.createList(model.getText(195), 3);
		if (links == null || links.length == 0) {
			formBuilder.appendChoice(list, model.getText(44),
					null);
		} else {
			for (int i = 0; i < links.length; i++) {
				String[] entry = links[i];
				formBuilder.appendChoice(list, entry[0], null);
			}
		}
		categoryListActive = true;
		formBuilder.setSelectCommand(list, okCommand);
		formBuilder.addCommand(list, confirmCommand2);
		formBuilder.addCommand(list, backCommand2);
		return list;
	}

	public final Object buildSelectForm(String title, String[][][][][] items, boolean canAdd) {
		Object list = formBuilder
				.createList(title, 3);
		for (int i = 0; i < items.length; i++) {
			String[][][][] newer = items[i];
			formBuilder.appendChoice(list, newer[0][0][0][0], null);
		}
		formBuilder.setSelectCommand(list, okCommand);
		if (canAdd)
			formBuilder.addCommand(list, confirmCommand2);
		formBuilder.addCommand(list, backCommand2);
		return list;
	}

	public final Object buildDynamicForm(String title, String userName,
			String[][][] fields, byte flags, boolean canAdd) {
		Object form = formBuilder.createForm(title);
		if (fields != null) {
			for (int i = 0; i < fields.length; i++) {
				String[][] field = fields[i];
				int type = Integer.parseInt(field[2][0]);
				if (type == 10) {
					formBuilder.append(form, (Object) (field[0][0]
									+ "\n"));
				} else if (type == 11
						|| type == 12) {
					Object choice = formBuilder.createChoiceGroup(
							field[0][0], 1);
					for (int j = 0; j < field[4].length; j++) {
						formBuilder.appendChoice(choice, field[4][j]
								+ (type == 12 ? " "
										+ userName
										: ""), null);
					}
					byte onChecked = (byte) field[3][0].charAt(0);
					if (onChecked > 0) {
						formBuilder.setSelected(choice, onChecked, true);
					}
					entries.addElement(choice);
					formBuilder.append(form, choice);
				} else {
					String initial = "";
					if (field[4].length > 0) {
						initial = field[4][0];
					}
					// type 13 is shown as a decimal input
					int inputMode = type == 13 ? 5
							: type;
					Object field2 = formBuilder.createTextField(
							field[0][0], initial, 256, inputMode);
					entries.addElement(field2);
					formBuilder.append(form, field2);
				}
			}
		}
		if ((flags & 1) == 0)
			formBuilder.addCommand(form, okCommand);
		if (canAdd)
			formBuilder.addCommand(form, confirmCommand2);
		formBuilder.addCommand(form, backCommand2);
		return form;
	}

	public final Object buildSimpleForm(String message) {
		Object form = formBuilder.createForm(model.getText(195));
		formBuilder.append(form, (Object) message);
		formBuilder.addCommand(form, okCommand);
		return form;
	}

	public final void processPayment() {
		if (categoryIndex < 0) {
			alertScreen = createTextScreen(model
					.getText(406),
					519);
			showScreen(alertScreen);
			model.resetWizardState();
			return;
		}
		if (focusIndex < 0) {
			int actionCount = model.paymentOptions[categoryIndex].length;
			if (actionCount > 1) {
				boolean showConfirm = model.paymentServices[categoryIndex][2]
						.length() > 0;
				subPage = buildSelectForm(
						model.paymentServices[categoryIndex][0],
						model.paymentOptions[categoryIndex],
						showConfirm);
				formBuilder.display(subPage);
			} else if (actionCount == 1) {
				focusIndex = 0;
				processPayment();
			}
			return;
		}
		String[][][] input = model.paymentOptions[categoryIndex][focusIndex][5];
		int fieldCount;
		if ((fieldCount = input.length) > 0 && entries.size() == 0) {
			String[][][][] meta = model.paymentOptions[categoryIndex][focusIndex];
			boolean showContact = meta[2][0][0][0].length() > 0;
			detailListScreen = buildDynamicForm(meta[0][0][0][0],
					meta[4][0][0][0],
					meta[5],
					(byte) meta[3][0][0][0].charAt(0), showContact);
			formBuilder.display(detailListScreen);
			return;
		}
		submitSelections();
	}

	public final void submitSelections() {
		alertScreen = createTextScreen(
				model.getText(406),
				520);
		showScreen(alertScreen);
		Vector results = new Vector();
		int count = entries.size();
		for (int i = 0; i < count; i++) {
			Object e = null;
			if ((e = entries.elementAt(i)) instanceof TextField) {
				results.addElement(formBuilder.getString(entries
						.elementAt(i)));
			} else if (e instanceof ChoiceGroup
					|| ((ListItem) e).itemType == 104) {
				results.addElement(new Integer(formBuilder.getSelectedIndex(e)));
			} else {
				results.addElement(formBuilder.getString(entries
						.elementAt(i)));
			}
		}
		model.submitPayment(categoryIndex, focusIndex, results);
	}

	public final boolean showNetworkError() {
		if (model.requestPending) {
			if (!AppInfo.alertsEnabled) {
				showTextForm(model.getText(95),
					model.getText(396),
					14);
			} else {
				showAlert(model.getText(95),
					model.getText(397),
						AlertType.INFO);
			}
			return true;
		}
		return false;
	}

}
