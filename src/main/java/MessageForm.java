/*
 * Message screen whose content and OK handling depend on a mode number. Mode 0 shows an image and
 * a credit line, 2 shows instructions and starts the chosen level, 3 offers Download, and the
 * two-argument constructor uses mode 4 for plain text. Any command other than OK returns to
 * Didmo.menuScreen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

class MessageForm extends Form implements CommandListener {
	StringItem text;
	Command okCommand,backCommand;
	/**
	 * Mode values other than 0, 2 and 3 get no content from the switch, only the Back command.
	 */
	int mode;
	
	public MessageForm(String title, int mode) {
		super(title);
		this.mode = mode;

		switch (this.mode) {
		case 0:
			append(new ImageItem("", Didmo.loadSprite("m", 0), ImageItem.LAYOUT_CENTER, ""));
        	append(new StringItem("", "\n(C) 2004-2005 Sample Studio, www.studio.example"));
		    break;
		case 2:
			text = new StringItem("", "Select image using left or right key (alternatively use 4 and 6, or joystick). Confirm image by pressing 5 (or press joystick). Use function keys to return back to menu. During slideshow press 0 to show/hide names of shown image and package.");
			append(text);
			okCommand = new Command("Ok", Command.OK, 1);
			addCommand(okCommand);
			break;
		case 3:	
			addCommand(new Command("Download", Command.OK, 1));
			append(new StringItem("", "You successfuly find all images. Now, You are allowed to use Download item from menu. Download new images..."));
			break;
		}
		backCommand = new Command("Back", Command.BACK, 2);
		addCommand(backCommand);

		setCommandListener(this);
	}
	
	public MessageForm(String title, String text) {
		super(title);
		append(new StringItem("", text));
		mode=4;
		addCommand(new Command("Back", Command.BACK, 1));
		setCommandListener(this);
	}
	
	public void commandAction(Command c, Displayable d) {
		// Only modes 2 and 3 attach an OK command, so any other mode falls through the switch and
		// does nothing.
		if (c.getCommandType() == Command.OK) {
			switch (mode) {
				case 2:	
					// Removing OK and showing the wait text before loadLevel runs keeps the user
					// from starting a second load; okCommand is nulled so this happens once.
					if (okCommand != null) {
						removeCommand(okCommand);
						okCommand = null;
						text.setText("Loading image, please wait...");
						}
					Didmo.gameCanvas.loadLevel(false);
					// state is set only after loadLevel returns and before Didmo.gameCanvas is
					// displayed.
					MinesweeperCanvas.state = 4;
					Display.getDisplay(Didmo.instance).setCurrent(Didmo.gameCanvas);
					break;
				case 3:
					// A new DownloadForm schedules its own package fetch when constructed, so
					// showing it is enough to start the download.
					DownloadForm downloadForm = new DownloadForm("");
					Display.getDisplay(Didmo.instance).setCurrent(downloadForm);
					break;
			}
		}
		else {
			Display.getDisplay(Didmo.instance).setCurrent(Didmo.menuScreen);
		}
	}
	
}
