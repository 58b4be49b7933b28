/*
 * Builds the top-level menu list and sends the chosen entry to the next screen, switching the
 * display through Didmo.instance. An entry is matched by its text, so the strings appended in the
 * constructor and the strings tested in commandAction must stay identical. Choosing Play also
 * resets static fields of MinesweeperCanvas before the game or the image picker appears.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

class MainMenu extends List implements CommandListener {
	
	public MainMenu() {
		super("Cutex", Choice.IMPLICIT);
		addCommand(new Command("Exit", Command.EXIT, 1));
		
		append("Play", Didmo.loadSprite("m", 3));
		// Download is listed only once MinesweeperCanvas.maxLevel reaches Didmo.builtInLevels;
		// with builtInLevels 3, maxLevel 2 hides it and maxLevel 3 shows it.
		if (MinesweeperCanvas.maxLevel >= Didmo.builtInLevels) append("Download", Didmo.loadSprite("m", 4));
		append("Options", Didmo.loadSprite("m", 5));
		append("About", Didmo.loadSprite("m", 1));
		append("Exit", Didmo.loadSprite("m", 2));
		
		setCommandListener(this);
	}
	
	public void commandAction(Command c, Displayable d) {
		// In an IMPLICIT list a selection fires List.SELECT_COMMAND, which has type SCREEN, so
		// only the added Exit command has type EXIT.
		if (c.getCommandType() == Command.EXIT) {
			Didmo.exit();
			return;
		}
		String navigation = getString(getSelectedIndex());
		
		if (navigation.equals("Play")) {
			MinesweeperCanvas.level = 1;
			MinesweeperCanvas.state = 1;
			// With maxLevel 1 there is no image picker: levelImage is cleared and Didmo.gameCanvas
			// is shown at once.
			if (MinesweeperCanvas.maxLevel == 1) {
				MinesweeperCanvas.levelImage = null;
				Display.getDisplay(Didmo.instance).setCurrent(Didmo.gameCanvas);
			} else {
				// Play starts at maxLevel unless maxLevel equals savedCount + builtInLevels + 1;
				// with savedCount 5 and builtInLevels 2, maxLevel 8 keeps level at 1.
				if (MinesweeperCanvas.maxLevel != (Didmo.savedCount + Didmo.builtInLevels + 1))
						MinesweeperCanvas.level = MinesweeperCanvas.maxLevel;
				MessageForm form = new MessageForm("Select Image",2);
				Display.getDisplay(Didmo.instance).setCurrent(form);
			}
		}
		if (navigation.equals("Download")) {
			DownloadForm form = new DownloadForm("");
			Display.getDisplay(Didmo.instance).setCurrent(form);
		}
		if (navigation.equals("Options")) {
			OptionsForm form = new OptionsForm();
			Display.getDisplay(Didmo.instance).setCurrent(form);
		}
		if (navigation.equals("About")) {
			MessageForm form = new MessageForm("About",0);
			Display.getDisplay(Didmo.instance).setCurrent(form);
		}
		if (navigation.equals("Exit")) {
			Didmo.exit();
		}
	}
}
