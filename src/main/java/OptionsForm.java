/*
 * Options screen that edits two shared MinesweeperCanvas settings: difficulty, an index into the
 * five level names, and showLevelText. Each change goes straight into the static fields and is
 * saved at once. Back saves again and returns to Didmo.menuScreen.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

class OptionsForm extends Form implements CommandListener, ItemStateListener {
	ChoiceGroup levelGroup,showGroup;
	
	public OptionsForm() {
		super("Cutex");

		addCommand(new Command("Back", Command.BACK, 1));

		levelGroup = new ChoiceGroup("Level:", ChoiceGroup.EXCLUSIVE);
		levelGroup.append("easy", null);
		levelGroup.append("normal", null);
		levelGroup.append("hard", null);
		levelGroup.append("extra hard", null);
		levelGroup.append("nightmare", null);
		// difficulty must lie in 0..4, the range of the entries appended above, or
		// setSelectedIndex throws IndexOutOfBoundsException.
		levelGroup.setSelectedIndex(MinesweeperCanvas.difficulty, true);
		append(levelGroup);

		showGroup = new ChoiceGroup("Show:", ChoiceGroup.MULTIPLE);
		showGroup.append("show names when slideshow", null);
		// A MULTIPLE group is used so this single checkbox can be set to false as well as true,
		// mirroring showLevelText.
		showGroup.setSelectedIndex(0, MinesweeperCanvas.showLevelText);
		append(showGroup);
		
		setItemStateListener(this);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		switch (c.getCommandType()) {
		case Command.BACK:
			MinesweeperCanvas.saveProgress();
			Display.getDisplay(Didmo.instance).setCurrent(Didmo.menuScreen);
			break;
		}
	}

	public void itemStateChanged(Item item) {
		if (item == levelGroup)
		MinesweeperCanvas.difficulty = levelGroup.getSelectedIndex();
		if (item == showGroup)
		MinesweeperCanvas.showLevelText = showGroup.isSelected(0);
		// Progress is saved on every change, so the settings persist even if the form is left
		// without Back.
		MinesweeperCanvas.saveProgress();
	}
}
