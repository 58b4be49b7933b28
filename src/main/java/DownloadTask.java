/*
 * Timer job that fills a DownloadForm after Didmo.loadKeys fetches the package names for the
 * form's name. On any exception an error MessageForm replaces the current screen and the form is
 * left unchanged. On success the waiting text gives way to a package list plus Download and Back
 * commands.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

class DownloadTask extends TimerTask {
	private final DownloadForm screen;
	
	DownloadTask(final DownloadForm screen) {
		this.screen = screen;
	}

	public void run() {
		try {
			Didmo.loadKeys(DownloadForm.getName(screen));
		} catch (Exception e) {
			MessageForm f = new MessageForm("Error!", "Cannot download package(s)! Possible reasons: server is down, package does not exist, package contains invalid data...");
			Display.getDisplay(Didmo.instance).setCurrent(f);			
			DownloadForm.getTimer(screen).cancel();
			return;
		}
		// Removes the waiting text that DownloadForm's constructor appended as item 0.
		screen.delete(0);
		DownloadForm.setPackageGroup(screen,new ChoiceGroup("Select images package to download",Choice.EXCLUSIVE));
		for (int i=0;i<Didmo.keys.length;i++) {
			// At most bestLevel + 1 packages are listed; with bestLevel 2 only keys 0, 1 and 2
			// appear.
			if (i > MinesweeperCanvas.bestLevel) break;
			DownloadForm.getPackageGroup(screen).append(Didmo.keys[i],null);
		}
		screen.append(DownloadForm.getPackageGroup(screen));
		DownloadForm.setDownloadCommand(screen, new Command("Download", Command.OK, 1));
		DownloadForm.setBackCommand(screen, new Command("Back", Command.BACK, 2));
	
		screen.addCommand(DownloadForm.getDownloadCommand(screen));
		screen.addCommand(DownloadForm.getBackCommand(screen));
	}
}
