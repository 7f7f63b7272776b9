import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet implements CommandListener {
    public FormBuilder formBuilder;
    public AppState model;
    public Object mainMenu;
    public Object gameCanvas;
    public Object splashScreen;
    public Object menuList;
    public Object infoForm;
    public Object editForm;
    public Object resultForm;
    public Object scoreList;
    public Object alertScreen;
    public Object inputForm;
    public Object detailForm;
    public Object confirmForm;
    public Object messageForm;
    public Object previousScreen;
    public Object statusScreen;
    public Object textForm;
    public Object nameField;
    public Object levelField;
    public Object versionField;
    public Object codeField;
    public Object languageChoice;
    public Object directionChoice;
    public Object difficultyChoice;
    public Object soundChoice;
    public Object flagChoice;
    public Object modeChoice;
    public Object groupChoice;
    public Object regionChoice;
    public Object cipherChoice;
    public Command okCommand;
    public Command backCommand;
    public Command confirmCommand;
    public Command cancelCommand;
    public Command exitCommand;
    public Command startCommand;
    public Command timerCommand;
    public Command doneCommand;
    public Command saveCommand;
    public Command selectCommand;
    public int rosterIndex = -1;
    public boolean busy = false;
    public Image[] buttonIcons;
    public Image[] itemIcons;
    public Image iconImage;
    public boolean[] flags = new boolean[73];
    public int flagIndex = 0;
    public int optionId = 0;

    /**
     * Entries without a case show a form with empty title and text. 2, 16, 17 and 18 share title
     * text 118. Entry 13 is never produced here, so from this method only entry 1 gets the confirm
     * command.
     */
    public final void showHelpEntry(int entry) {
        String title = "";
        String text = "";
        switch (entry) {
            case 1:
                title = this.model.text(66);
                text = this.model.text(53);
                break;
            case 2:
                title = this.model.text(118);
                text = this.model.text(243);
                break;
            case 3:
                title = this.model.text(277);
                text = this.model.text(340);
                break;
            case 6:
                title = this.model.text(73);
                text = this.model.text(114);
                break;
            case 10:
                title = this.model.text(46);
                text = this.model.text(309);
                break;
            case 11:
                title = this.model.text(102);
                text = this.model.text(13);
                break;
            case 12:
                title = this.model.text(193);
                text = this.model.text(317);
                break;
            case 16:
                title = this.model.text(118);
                text = this.model.text(186);
                break;
            case 17:
                title = this.model.text(118);
                text = this.model.text(112);
                break;
            case 18:
                title = this.model.text(118);
                text = this.model.text(98);
                break;
            case 19:
                title = this.model.text(39);
                text = this.model.text(391);
                break;
            default:
                break;
        }

        this.showTextForm(title, text, entry);
    }

    /**
     * The argument is stored in the flagIndex field, overwriting the previous value. Only 1 and 13
     * give the form the confirm command; every other value gets exit.
     */
    public final void showTextForm(String title, String text, int flagIndex) {
        this.flagIndex = flagIndex;
        this.textForm = this.createChoiceItem(title, text, flagIndex == 1 || flagIndex == 13);
        this.formBuilder.show(this.textForm);
    }

    /**
     * Always returns a form holding the text as one item with cancel, plus either confirm or exit,
     * never both.
     */
    public final Object createChoiceItem(String title, String text, boolean confirmable) {
        Object form = this.formBuilder.newForm(title);
        this.formBuilder.appendItem(form, (Object) text);
        this.formBuilder.addCommand(form, this.cancelCommand);
        if (confirmable) {
            this.formBuilder.addCommand(form, this.confirmCommand);
        } else {
            this.formBuilder.addCommand(form, this.exitCommand);
        }

        return form;
    }

    /**
     * Rows come in groups: a header row, then its detail rows when the header's option is on. Row
     * order and conditions are mirrored in indexToOption, so change both together.
     */
    public final Object buildOptionsForm2() {
        Object form = this.formBuilder.newList(this.model.text(277), 3);
        this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(32)), this.pickIcon(32, false));
        this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(16)), this.pickIcon(16, false));
        // Computed once for this build. indexToOption recomputes it, so the language list must not
        // change between building the list and handling a selection.
        boolean hasLang = this.model.languages().length > 1;
        this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(536870912)), this.pickIcon(536870912, false));
        if (this.model.isOn(536870912)) {
            this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(33554432)) + ":" + " " + (this.model.isOn(33554432) ? this.model.text(146) : this.model.text(26)), this.pickIcon(33554432, false));
            this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(4096)) + ":" + " " + (this.model.isOn(4096) ? this.model.text(146) : this.model.text(26)), this.pickIcon(4096, false));
            // Option ids that differ only in the low bit, such as -2147483647 and -2147483648 or
            // 33554432 and 33554433, are separate options with their own labels and state.
            this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(-2147483647)), this.pickIcon(-2147483647, false));
            this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(34)) + ":" + " " + (this.model.isOn(34) ? this.model.text(146) : this.model.text(26)), this.pickIcon(34, false));
            if (hasLang) {
                this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(1048576)) + ":" + " " + this.model.languages()[this.model.languageIndex], this.pickIcon(1048576, false));
            }

            this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(33)), this.pickIcon(33, true));
        }

        this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(17)), this.pickIcon(17, false));
        if (this.model.isOn(17)) {
            this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(131073)) + ":" + " " + (this.model.isOn(131073) ? this.model.text(146) : this.model.text(26)), this.pickIcon(131073, false));
            this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(524289)), this.pickIcon(524289, false));
            this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(18)) + ":" + " " + (this.model.isOn(18) ? this.model.text(146) : this.model.text(26)), this.pickIcon(18, false));
            String level = "";
            // soundLevel is expected to be 0, 1 or 2. Any other value leaves level empty, and the
            // row shows only the label and ": ".
            switch (this.model.soundLevel) {
                case 0:
                    level = this.model.text(32);
                    break;
                case 1:
                    level = this.model.text(184);
                    break;
                case 2:
                    level = this.model.text(177);
            }

            this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(134217728)) + ":" + " " + level, this.pickIcon(134217728, false));
            this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(8388608)), this.pickIcon(8388608, false));
            this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(2097152)), this.pickIcon(2097152, false));
            this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(4194304)), this.pickIcon(4194304, true));
        }

        if (this.model.isOn(4096)) {
            this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(65)), this.pickIcon(65, false));
            if (this.model.isOn(65)) {
                this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(129)) + ":" + " " + (this.model.isOn(129) ? this.model.text(291) : this.model.text(18)), this.pickIcon(129, false));
                this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(257)) + ":" + " " + AppInfo.version + " " + this.model.text(346), this.pickIcon(257, false));
                this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(262145)), this.pickIcon(262145, true));
            }
        }

        if (this.model.isOn(32) && this.model.isOn(4096)) {
            this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(1073741824)), this.pickIcon(1073741824, false));
            if (this.model.isOn(1073741824)) {
                this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(8192)) + ":" + " " + (this.model.isOn(8192) ? this.model.text(146) : this.model.text(26)), this.pickIcon(8192, false));
                this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(513)) + ":" + " " + this.model.level + "/" + (this.model.reverse ? this.model.text(120) : this.model.text(308)), this.pickIcon(513, true));
            }
        }

        if (this.model.isOn(16)) {
            this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(-2147483648)), this.pickIcon(-2147483648, false));
            if (this.model.isOn(-2147483648)) {
                this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(131072)) + ":" + " " + this.model.playerName, this.pickIcon(131072, false));
                this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(4194305)) + ":" + " " + this.model.playerTitle, this.pickIcon(4194305, false));
                this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(134217729)) + ":" + " " + this.model.playerCode, this.pickIcon(134217729, false));
                String[] regions = AppState.split(this.model.text(11), '|');
                // regionIndex must lie within the '|'-separated entries of text 11, or the lookup
                // throws. groupIndex and text 249, and difficulty and text 299, follow the same
                // rule below.
                String region = regions[this.model.regionIndex];
                this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(8388609)) + ":" + " " + region, this.pickIcon(8388609, false));
                this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(536870913)) + ":" + " " + (this.model.isOn(536870913) ? this.model.text(146) : this.model.text(26)), this.pickIcon(536870913, false));
                String[] groups = AppState.split(this.model.text(249), '|');
                String group = groups[this.model.groupIndex];
                // The last flag marks this as the group's final row only when 4096 is off. When
                // 4096 is on, the difficulty row follows and takes the last icon.
                this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(33554433)) + ":" + " " + group, this.pickIcon(33554433, !this.model.isOn(4096)));
                if (this.model.isOn(4096)) {
                    String[] difficulties = AppState.split(this.model.text(299), '|');
                    String difficultyName = difficulties[this.model.difficulty];
                    this.formBuilder.appendChoice(form, this.model.text(this.optionLabelId(262144)) + ":" + " " + difficultyName, this.pickIcon(262144, true));
                }
            }
        }

        this.formBuilder.setSelectCommand(form, this.selectCommand);
        this.formBuilder.addCommand(form, this.saveCommand);
        this.formBuilder.addCommand(form, this.backCommand);
        return form;
    }

    /**
     * Options 32 and 16 use buttonIcons, index 1 when on and 0 when off. The header options
     * 536870912, 1073741824, -2147483648, 65 and 17 use itemIcons 0 when on and 1 when off. Every
     * other row uses itemIcons 3 if it ends its group and 2 otherwise.
     */
    public final Image pickIcon(int option, boolean last) {
        if (option != 32 && option != 16) {
            return option != 536870912 && option != 1073741824 && option != -2147483648 && option != 65 && option != 17 ? this.itemIcons[last ? 3 : 2] : this.itemIcons[this.model.isOn(option) ? 0 : 1];
        } else {
            return this.buttonIcons[this.model.isOn(option) ? 1 : 0];
        }
    }

    // Maps a row of the options list back to the option it shows, following the layout of buildOptionsForm2.
    public final int indexToOption(int index) {
        int position = 0;
        int multiLanguage;
        if (index == position++) {
            return 32;
        } else if (index == position++) {
            return 16;
        } else if (index == position++) {
            return 536870912;
        } else {
            if (this.model.isOn(536870912)) {
                multiLanguage = this.model.languages().length > 1 ? 1 : 0;
                if (index == position++) {
                    return 33554432;
                }

                if (index == position++) {
                    return 4096;
                }

                if (index == position++) {
                    return -2147483647;
                }

                if (index == position++) {
                    return 34;
                }

                // The short-circuit matters: position advances only when the language row exists.
                // With one language, the row after 34 is 33 at the next position, as in
                // buildOptionsForm2.
                if (multiLanguage != 0 && index == position++) {
                    return 1048576;
                }

                if (index == position++) {
                    return 33;
                }
            }

            if (index == position++) {
                return 17;
            } else {
                if (this.model.isOn(17)) {
                    if (index == position++) {
                        return 131073;
                    }

                    if (index == position++) {
                        return 524289;
                    }

                    if (index == position++) {
                        return 18;
                    }

                    if (index == position++) {
                        return 134217728;
                    }

                    if (index == position++) {
                        return 8388608;
                    }

                    if (index == position++) {
                        return 2097152;
                    }

                    if (index == position++) {
                        return 4194304;
                    }
                }

                if (this.model.isOn(4096)) {
                    if (index == position++) {
                        return 65;
                    }

                    if (this.model.isOn(65)) {
                        if (index == position++) {
                            return 129;
                        }

                        if (index == position++) {
                            return 257;
                        }

                        if (index == position++) {
                            return 262145;
                        }
                    }
                }

                if (this.model.isOn(32) && this.model.isOn(4096)) {
                    if (index == position++) {
                        return 1073741824;
                    }

                    if (this.model.isOn(1073741824)) {
                        if (index == position++) {
                            return 8192;
                        }

                        if (index == position++) {
                            return 513;
                        }
                    }
                }

                if (this.model.isOn(16)) {
                    if (index == position++) {
                        return -2147483648;
                    }

                    if (this.model.isOn(-2147483648)) {
                        if (index == position++) {
                            return 131072;
                        }

                        if (index == position++) {
                            return 4194305;
                        }

                        if (index == position++) {
                            return 134217729;
                        }

                        if (index == position++) {
                            return 8388609;
                        }

                        if (index == position++) {
                            return 536870913;
                        }

                        if (index == position++) {
                            return 33554433;
                        }

                        // This is the final row, so position is compared without advancing it.
                        if (this.model.isOn(4096) && index == position) {
                            return 262144;
                        }
                    }
                }

                // An index past every shown row is returned unchanged. Callers then see a value
                // that is not an option id unless it happens to match one.
                return index;
            }
        }
    }

    /**
     * Every option not listed falls back to text 85, so a new option shows that label until a case
     * is added here.
     */
    public final int optionLabelId(int option) {
        switch (option) {
            case -2147483648:
                return 387;
            case -2147483647:
                return 158;
            case 16:
                return 161;
            case 17:
                return 365;
            case 18:
                return 314;
            case 32:
                return 292;
            case 33:
                return 215;
            case 34:
                return 256;
            case 65:
                return 306;
            case 129:
                return 154;
            case 257:
                return 199;
            case 513:
                return 229;
            case 4096:
                return 31;
            case 8192:
                return 38;
            case 16384:
                return 399;
            case 131072:
                return 164;
            case 131073:
                return 282;
            case 262144:
                return 348;
            case 262145:
                return 326;
            case 524289:
                return 325;
            case 1048576:
                return 286;
            case 2097152:
                return 219;
            case 4194304:
                return 192;
            case 4194305:
                return 409;
            case 8388608:
                return 357;
            case 8388609:
                return 382;
            case 33554432:
                return 344;
            case 33554433:
                return 121;
            case 134217728:
                return 127;
            case 134217729:
                return 108;
            case 536870912:
                return 16;
            case 536870913:
                return 221;
            case 1073741824:
                return 408;
            default:
                return 85;
        }
    }

    /**
     * The option being edited is kept in this.optionId, and the choice is kept in flagChoice.
     * Index 0 selects the onId text when the option is on, and index 1 selects offId when it is
     * off.
     */
    public final Object buildFlagItem(int titleId, int onId, int offId, int optionId, boolean addSave) {
        this.optionId = optionId;
        Object form = this.formBuilder.newForm(this.model.text(277));
        Object choice = this.formBuilder.newChoiceGroup(this.model.text(titleId), 1);
        this.formBuilder.appendChoice(choice, this.model.text(onId), null);
        this.formBuilder.appendChoice(choice, this.model.text(offId), null);
        // The selected index follows the same on-first order as the two appended choices.
        this.formBuilder.appendChoiceGroup(choice, this.model.isOn(optionId) ? 0 : 1, true);
        this.flagChoice = choice;
        this.formBuilder.appendItem(form, this.flagChoice);
        this.formBuilder.addCommand(form, this.backCommand);
        if (addSave) {
            this.formBuilder.addCommand(form, this.saveCommand);
        }

        return form;
    }

    /**
     * model.stats is read with no null check here. buildAboutForm does check it, so this form must
     * only be built when stats is set.
     */
    public final Object buildStatsForm() {
        Object form = this.formBuilder.newForm(this.model.text(341));
        // Shifting right by 10 divides by 1024 and truncates. For example, 5000 gives 4 and is
        // labelled with text 319. Below 1024, and for any negative value, the shifted result is
        // not above zero, so the raw number is shown with text 113.
        String used = this.model.stats.usedHeap >> 10 > 0L ? String.valueOf(this.model.stats.usedHeap >> 10) + " " + this.model.text(319) : String.valueOf(this.model.stats.usedHeap) + " " + this.model.text(113);
        String total = this.model.stats.totalHeap >> 10 > 0L ? String.valueOf(this.model.stats.totalHeap >> 10) + " " + this.model.text(319) : String.valueOf(this.model.stats.totalHeap) + " " + this.model.text(113);
        String free = this.model.stats.freeHeap >> 10 > 0L ? String.valueOf(this.model.stats.freeHeap >> 10) + " " + this.model.text(319) : String.valueOf(this.model.stats.freeHeap) + " " + this.model.text(113);
        String max = this.model.stats.maxHeap >> 10 > 0L ? String.valueOf(this.model.stats.maxHeap >> 10) + " " + this.model.text(319) : String.valueOf(this.model.stats.maxHeap) + " " + this.model.text(113);
        String firstBlock = this.model.text(34) + "\n" + this.model.text(107) + " " + used + "\n" + this.model.text(144) + " " + total + "\n";
        String secondBlock = this.model.text(179) + "\n" + this.model.text(107) + " " + free + "\n" + this.model.text(144) + " " + max + "\n";
        this.formBuilder.appendItem(form, (Object) firstBlock);
        this.formBuilder.appendItem(form, (Object) secondBlock);
        this.formBuilder.addCommand(form, this.saveCommand);
        this.formBuilder.addCommand(form, this.backCommand);
        return form;
    }

    public final Object buildVersionForm() {
        Object form = this.formBuilder.newForm(this.model.text(277));
        this.formBuilder.appendItem(form, (Object) this.model.text(225));
        this.versionField = this.formBuilder.newTextField(this.model.text(346), String.valueOf(AppInfo.version), 3, 2);
        this.formBuilder.appendItem(form, this.versionField);
        this.formBuilder.appendItem(form, (Object) this.model.text(130));
        this.formBuilder.addCommand(form, this.saveCommand);
        this.formBuilder.addCommand(form, this.backCommand);
        return form;
    }

    public final Object buildAboutForm() {
        Object form = this.formBuilder.newForm(this.model.text(277));
        Object choice = this.formBuilder.newChoiceGroup(this.model.text(154), 1);
        this.formBuilder.appendChoice(choice, this.model.text(291), null);
        this.formBuilder.appendChoice(choice, this.model.text(18), null);
        // Index 0 (text 291) means option 129 is on, matching the 291/18 wording in the options
        // list row for 129.
        this.formBuilder.appendChoiceGroup(choice, this.model.isOn(129) ? 0 : 1, true);
        this.modeChoice = choice;
        this.formBuilder.appendItem(form, this.modeChoice);
        // Status text 310 is used when stats is null or inactive. Otherwise AppInfo.enabled picks
        // 291 or 18, the same two texts as the mode choice above.
        String status = "\n" + this.model.text(65) + "\n" + this.model.text(
                this.model.stats != null && this.model.stats.isActive() ?
                        (AppInfo.enabled ? 291 : 18) : 310);
        this.formBuilder.appendItem(form, (Object) status);
        this.formBuilder.addCommand(form, this.backCommand);
        this.formBuilder.addCommand(form, this.saveCommand);
        return form;
    }

    public final Object buildSoundForm() {
        Object form = this.formBuilder.newForm(this.model.text(277));
        Object choice = this.formBuilder.newChoiceGroup(this.model.text(121), 1);
        // Choice rows come from text 249 split on '|'. groupIndex selects among them and must stay
        // below their count.
        String[] groups = AppState.split(this.model.text(249), '|');

        for (int i = 0; i < groups.length; ++i) {
            this.formBuilder.appendChoice(choice, groups[i], null);
        }

        this.formBuilder.appendChoiceGroup(choice, this.model.groupIndex, true);
        this.groupChoice = choice;
        this.formBuilder.appendItem(form, this.groupChoice);
        this.formBuilder.addCommand(form, this.saveCommand);
        this.formBuilder.addCommand(form, this.backCommand);
        return form;
    }

    public final Object buildTimerForm(boolean withOk) {
        Object form = this.formBuilder.newForm(this.model.text(277));
        // The text field starts with the current playerName, and it replaces any earlier
        // nameField.
        this.nameField = this.formBuilder.newTextField(this.model.text(164), this.model.playerName, 80, 0);
        this.formBuilder.appendItem(form, this.nameField);
        this.formBuilder.addCommand(form, this.saveCommand);
        if (withOk) {
            this.formBuilder.addCommand(form, this.okCommand);
        } else {
            this.formBuilder.addCommand(form, this.backCommand);
        }

        return form;
    }

    public final Object buildLanguageForm() {
        Object form = this.formBuilder.newForm(this.model.text(277));
        // codeField starts with playerCode and is kept in the field so the entered value can be
        // read after the form is shown.
        this.codeField = this.formBuilder.newTextField(this.model.text(108), this.model.playerCode, 255, 0);
        this.formBuilder.appendItem(form, this.codeField);
        Object choice = this.formBuilder.newChoiceGroup(this.model.text(14), 1);
        this.formBuilder.appendChoice(choice, this.model.text(26), null);
        this.formBuilder.appendChoice(choice, this.model.text(146), null);
        // cipherIndex must be 0 or 1. Index 0 is text 26 and index 1 is text 146, the same pair
        // the options list shows for off and on.
        this.formBuilder.appendChoiceGroup(choice, this.model.cipherIndex, true);
        this.cipherChoice = choice;
        this.formBuilder.appendItem(form, this.cipherChoice);
        this.formBuilder.addCommand(form, this.saveCommand);
        this.formBuilder.addCommand(form, this.backCommand);
        return form;
    }

    public final Object buildLanguageChoice() {
        Object form = this.formBuilder.newForm(this.model.text(277));
        Object choice = this.formBuilder.newChoiceGroup(this.model.text(382), 1);
        String[] regions = AppState.split(this.model.text(11), '|');

        for (int i = 0; i < regions.length; ++i) {
            this.formBuilder.appendChoice(choice, regions[i], null);
        }

        // The initial selection is regionIndex, so it must be a valid index into the list built
        // from text 11.
        this.formBuilder.appendChoiceGroup(choice, this.model.regionIndex, true);
        this.regionChoice = choice;
        this.formBuilder.appendItem(form, this.regionChoice);
        this.formBuilder.addCommand(form, this.saveCommand);
        this.formBuilder.addCommand(form, this.backCommand);
        return form;
    }

    public final Object buildVolumeForm() {
        Object form = this.formBuilder.newForm(this.model.text(229));
        this.levelField = this.formBuilder.newTextField(this.model.text(298), this.model.levelName(this.model.level), 40, 3);
        Object choice = this.formBuilder.newChoiceGroup(this.model.text(88), 1);
        this.formBuilder.appendChoice(choice, this.model.text(120), null);
        this.formBuilder.appendChoice(choice, this.model.text(308), null);
        // Index 0 (text 120) is selected when reverse is true, matching the direction text in the
        // options row for 513.
        this.formBuilder.appendChoiceGroup(choice, this.model.reverse ? 0 : 1, true);
        // The text field is appended before the direction choice, so it appears first even though
        // the choice is built earlier.
        this.formBuilder.appendItem(form, this.levelField);
        this.directionChoice = choice;
        this.formBuilder.appendItem(form, this.directionChoice);
        this.formBuilder.addCommand(form, this.saveCommand);
        this.formBuilder.addCommand(form, this.backCommand);
        return form;
    }

    public final Object buildDifficultyForm() {
        Object form = this.formBuilder.newForm(this.model.text(277));
        Object choice = this.formBuilder.newChoiceGroup(this.model.text(348), 1);
        String[] difficulties = AppState.split(this.model.text(299), '|');

        for (int i = 0; i < difficulties.length; ++i) {
            this.formBuilder.appendChoice(choice, difficulties[i], null);
        }

        // difficulty doubles as the index into the split text 299, so the two must stay in step.
        this.formBuilder.appendChoiceGroup(choice, this.model.difficulty, true);
        this.difficultyChoice = choice;
        this.formBuilder.appendItem(form, this.difficultyChoice);
        this.formBuilder.addCommand(form, this.saveCommand);
        this.formBuilder.addCommand(form, this.backCommand);
        return form;
    }

    public final Object buildKeysForm() {
        Object form = this.formBuilder.newForm(this.model.text(277));
        Object choice = this.formBuilder.newChoiceGroup(this.model.text(127), 1);
        this.formBuilder.appendChoice(choice, this.model.text(32), null);
        this.formBuilder.appendChoice(choice, this.model.text(184), null);
        this.formBuilder.appendChoice(choice, this.model.text(177), null);
        // The choice order 32, 184, 177 matches soundLevel 0, 1 and 2, as in the options list.
        this.formBuilder.appendChoiceGroup(choice, this.model.soundLevel, true);
        this.soundChoice = choice;
        this.formBuilder.appendItem(form, this.soundChoice);
        this.formBuilder.addCommand(form, this.saveCommand);
        this.formBuilder.addCommand(form, this.backCommand);
        return form;
    }

    /**
     * This form has only a back command and no save, unlike the other option editors.
     */
    public final Object buildIndexForm() {
        String[] languages = this.model.languages();
        Object form = this.formBuilder.newForm(this.model.text(277));
        Object choice = this.formBuilder.newChoiceGroup(this.model.text(286), 1);

        for (int i = 0; i < languages.length; ++i) {
            this.formBuilder.appendChoice(choice, languages[i], null);
        }

        this.formBuilder.appendChoiceGroup(choice, this.model.languageIndex, true);
        this.languageChoice = choice;
        this.formBuilder.appendItem(form, this.languageChoice);
        this.formBuilder.addCommand(form, this.backCommand);
        return form;
    }

    /**
     * The status screen is shown and gets doneCommand before startSession runs. The pause screen
     * below gets no default command.
     */
    public final void startGame() {
        this.statusScreen = this.createTextScreen(this.model.text(406), 1536);
        this.formBuilder.setDefaultCommand(this.statusScreen, this.doneCommand);
        this.formBuilder.show(this.statusScreen);
        this.model.startSession();
    }

    /**
     * Shows the status screen with a different second argument than startGame, then sets mode 0.
     */
    public final void showPauseScreen() {
        this.statusScreen = this.createTextScreen(this.model.text(406), 1539);
        this.formBuilder.show(this.statusScreen);
        this.model.setMode(0);
    }

    /**
     * counts and totals are read at each index of names, so both must be at least as long as
     * names.
     */
    public final Object buildListForm(String[] names, short[] counts, short[] totals) {
        Object list = this.formBuilder.newList(this.model.text(192), 3);

        for (int i = 0; i < names.length; ++i) {
            this.formBuilder.appendChoice(list, names[i] + " (" + counts[i] + "/" + totals[i] + " " + this.model.text(138) + ")", null);
        }

        // With no names, a single placeholder row (text 44) is added. A selected row index 0 then
        // does not refer to any entry in names.
        if (names.length == 0) {
            this.formBuilder.appendChoice(list, this.model.text(44), null);
        }

        this.formBuilder.addCommand(list, this.okCommand);
        this.formBuilder.addCommand(list, this.backCommand);
        return list;
    }
}
