/*
 * Two-stage download screen. Construction shows a waiting message and schedules DownloadTask one
 * second later; that task fetches the package names and builds packageGroup with Download and
 * Back. Confirming records selectedIndex, empties the list and schedules DownloadTask2 on the same
 * Timer. The static accessors give these tasks access to the form's private fields.
 */
import java.util.Timer;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

class DownloadForm extends Form implements CommandListener, ItemStateListener {
	private ChoiceGroup packageGroup;
	private Command downloadCommand;
	private Command backCommand;
	/**
	 * One Timer serves both stages, and its single thread runs the scheduled tasks one after
	 * another.
	 */
	private Timer timer;
	private int selectedIndex;
	private String name;
	
	public DownloadForm(String name) {
		super("Download");
		this.name = name;

		setCommandListener(this);
		// This text is item 0, which DownloadTask deletes before appending the list.
		append("Now downloading packages, please wait...");
		
		timer = new Timer();
		timer.schedule(new DownloadTask(this), 1000);
	}

	public void commandAction(Command c, Displayable d) {
		switch (c.getCommandType()) {
			case Command.OK:
				// packageGroup and both commands exist only after DownloadTask succeeded, because
				// no OK command is attached before then.
				selectedIndex = packageGroup.getSelectedIndex();
				removeCommand(downloadCommand);
				removeCommand(backCommand);
				// At this point item 0 is packageGroup, so the list is taken off the form before
				// the wait text is appended.
				delete(0);
				for (int i=0;i<Didmo.keys.length;i++) {
					try {
						// Deletes up to keys.length entries; when the bestLevel cap appended
						// fewer, delete throws and the exception is ignored.
						packageGroup.delete(0);
					} catch (Exception e) {};
				}
				packageGroup.setLabel("Please wait...");
				append("Now downloading images, please wait...");
				// selectedIndex was captured before the entries were cleared, so getSelectedIndex
				// still reports the user's choice.
				timer.schedule(new DownloadTask2(this), 1000);
				break;
			case Command.BACK:
				timer.cancel();
				Display.getDisplay(Didmo.instance).setCurrent(Didmo.menuScreen);
				break;
		}
	}

	public void itemStateChanged(Item item) {
	}

	/**
	 * @return Returns the name.
	 */
	static String getName(DownloadForm form) {
		return form.name;
	}
	/**
	 * @param packageGroup The packageGroup to set.
	 */
	static ChoiceGroup setPackageGroup(final DownloadForm form, ChoiceGroup packageGroup) {
		// Returns its argument so a caller can store and use the value in one expression.
		form.packageGroup = packageGroup;
		return packageGroup;
	}
	/**
	 * @return Returns the packageGroup.
	 */
	static ChoiceGroup getPackageGroup(DownloadForm form) {
		return form.packageGroup;
	}
	
	/**
	 * @param downloadCommand The downloadCommand to set.
	 */
	static Command setDownloadCommand(DownloadForm form, Command downloadCommand) {
		form.downloadCommand = downloadCommand;
		return downloadCommand;
	}
	
	/**
	 * @param backCommand The backCommand to set.
	 */
	static Command setBackCommand(final DownloadForm form, final Command backCommand) {
		form.backCommand = backCommand;
		return backCommand;
	}
	/**
	 * @return Returns the downloadCommand.
	 */
	static Command getDownloadCommand(final DownloadForm form) {
		return form.downloadCommand;
	}
	/**
	 * @return Returns the backCommand.
	 */
	static Command getBackCommand(final DownloadForm form) {
		return form.backCommand;
	}
	/**
	 * @return Returns the timer, which a task cancels once the form is done with it.
	 */
	static Timer getTimer(final DownloadForm form) {
		return form.timer;
	}
	/**
	 * @return Returns the selectedIndex.
	 */
	static int getSelectedIndex(final DownloadForm form) {
		return form.selectedIndex;
	}
}
