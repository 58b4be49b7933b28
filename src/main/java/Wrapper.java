/*
 * Runs before and after the game: it builds the start menu from bundled .ui resources, runs a
 * once-per-day upgrade check and a high-score check, shows full-screen ads, sends SMS invitations
 * and purchase messages, and downloads ad content over HTTP. Command handlers run on the UI
 * thread, set the shared state code and wake a worker thread blocked on lock. The worker's run
 * loop then does the slow SMS or network job for that code. After the loop ends, it times the
 * start and quit ad screens. The static methods hejsan, pause and onEnd are the entry points the
 * midlet calls.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class Wrapper implements Runnable, CommandListener {
	private GuiCanvas mainCanvas;
	private GuiCanvas upgradeCanvas;
	private GuiCanvas proCanvas;
	private GuiCanvas buyCanvas;
	private GuiCanvas adCanvas = null;
	private ButtonWidget menuButtonA;
	private ButtonWidget menuButtonB;
	private ButtonWidget menuButtonC;
	private ButtonWidget menuButtonD;
	private ButtonWidget linkButton = null;
	private Form errorForm;
	private Displayable currentScreen = null;
	private Command quitCommand = new Command("Quit", Command.EXIT, 10);
	private Command startCommand = new Command("", Command.SCREEN, 1);
	private Command goCommand = new Command("", Command.SCREEN, 1);
	private Command backCommand = new Command("Back", Command.SCREEN, 1);
	private Displayable previousScreen = null;
	/**
	 * Monitor the worker waits on in run; each handler sets state first and then notifies, so the
	 * worker reads the new code when it wakes.
	 */
	private Object lock = new Object();
	/**
	 * Ends the worker loop when true; startGame, quitGame and showQuitAd set it, while onEnd and
	 * showBecomePro clear it so a fresh worker can loop again.
	 */
	private boolean stopped = false;
	private Thread worker;
	private String userId;
	private String downloadId;
	private String payCost;
	private String payNumber;
	private String payCode;
	private String proValue;
	private int adBgColor = 0xffffff;
	private String adUrl1 = "";
	private String adUrl2 = "";
	private Image bannerImage = null;
	private String linkUrl = "";
	private Image adImage = null;
	private Image adImage2 = null;
	/**
	 * Codes used in this class: -1 before construct, 0 idle, 1 game running, 2 start ad, 3 release
	 * resources, 4 send invites, 5 send purchase SMS, 6 quit ad, 8 download ads, 9 submit high
	 * score.
	 */
	private int state = -1;
	private static Display display;
	private static MIDlet midlet;
	private static Wrapper instance;
	/**
	 * Set by pause while the wrapper's own screens are up, and cleared on the next hejsan call.
	 */
	private static boolean paused = false;
	private String friendPhone1 = "";
	private String friendPhone2 = "";
	private String gmsScore;
	private ButtonWidget proButton;
	private UiFactory uiFactory = new UiFactory();
	private String didmoMember = null;
	/**
	 * Tells onHighScoreSkipped how to continue after the high-score screen: "upgradecheck" goes to
	 * the daily check and "showendad" goes to the quit ad.
	 */
	private String pendingAction = "";
	private int highScore = 0;

	/**
	 * Reads the JAD properties, registers the named commands in the shared command map, and builds
	 * the main menu. It then starts the worker, which blocks on lock until a handler wakes it.
	 */
	public void construct() throws IOException {
		proValue = midlet.getAppProperty("pro");
		payCode = midlet.getAppProperty("paycode");
		payCost = midlet.getAppProperty("paycost");
		payNumber = midlet.getAppProperty("paynr");
		if (payCost != null) uiFactory.env.put("paycost", payCost);

		String bgString = midlet.getAppProperty("adbgcolor");
		if (bgString != null)
			try {
				// The property is parsed as hex, so "ff0000" gives 0xff0000; a value that does not
				// parse leaves the white default.
				adBgColor = Integer.parseInt(bgString, 16);
			} catch (Throwable _) {
			}

		adUrl1 = midlet.getAppProperty("adurl1");
		adUrl2 = midlet.getAppProperty("adurl2");

		state = 0;
		GuiCanvas.useAlpha = display.numAlphaLevels() > 2;
		// JPEG support is assumed only when the JTWI version property is present and non-empty.
		GuiCanvas.supportsJpeg = System.getProperty("microedition.jtwi.version") != null && System.getProperty("microedition.jtwi.version").length() > 0;
		GuiCanvas.commandMap.put("select", GuiCanvas.SELECT_COMMAND);
		GuiCanvas.commandMap.put("quit", quitCommand);
		GuiCanvas.commandMap.put("back", backCommand);
		GuiCanvas.commandMap.put("buygame", new Command("", Command.ITEM, 1));
		GuiCanvas.commandMap.put("dlad", new Command("Try again", Command.ITEM, 1));
		GuiCanvas.commandMap.put("cancel", new Command("Cancel", Command.CANCEL, 1));

		mainCanvas = uiFactory.createUiFromStream(getClass().getResourceAsStream("/mainmenu.ui"));
		mainCanvas.setCommandListener(this);

		Style btnStyle = uiFactory.getStyle("btns");
		Style btnFocStyle = uiFactory.getStyle("btnf");
		Container mainW = (Container) mainCanvas.mainWidget;
		if (payNumber != null) {
			ButtonWidget buyGameBtn = new ButtonWidget(mainCanvas, "Buy this game", Image.createImage("/buy.png"), btnStyle, btnFocStyle);
			buyGameBtn.setPushCommand((Command) GuiCanvas.commandMap.get("buygame"));
			// Inserting at count minus one puts the buy button just before the menu's last widget,
			// which stays last.
			mainW.addWidget(mainW.getNumWidgets() - 1, buyGameBtn);
		}
		// Any failure while adding the PRO button, such as a missing /pro.png, is swallowed and
		// the menu is built without it.
		if (proValue != null)
			try {
				ButtonWidget proBtn = new ButtonWidget(mainCanvas, "PRO", Image.createImage("/pro.png"), btnStyle, btnFocStyle);
				Command proCommand = new Command("", Command.ITEM, 1);
				GuiCanvas.commandMap.put("pro", proCommand);
				proBtn.setPushCommand(proCommand);
				mainW.addWidget(mainW.getNumWidgets() - 1, proBtn);
			} catch (Exception _) {
			}
		mainCanvas.polish();

		// The worker started here serves every later state change until startGame or quit stops
		// it.
		worker = new Thread(this);
		worker.start();

		downloadId = midlet.getAppProperty("DownloadId");
		userId = midlet.getAppProperty("U2Id");
		gmsScore = midlet.getAppProperty("gmsscore");
		mainCanvas.score = gmsScore;
		
		didmoMember = midlet.getAppProperty("didmomember");
	}

	/**
	 * A pending high-score screen takes priority; the daily check runs either now or after that
	 * screen, through pendingAction.
	 */
	private void checkUpgrade() {
		pendingAction = "upgradecheck";
		if (!checkHighScore(false)) checkDailyAd();
	}

	/**
	 * Only used when the didmomember property is set. The record holds an int score followed by
	 * the UTF download id. A missing or empty store is first seeded with the current score, so the
	 * first run never shows the screen. Any exception yields false, so the caller falls through to
	 * its next step.
	 */
	private boolean checkHighScore(boolean firstCheck) {
		if (didmoMember == null) return false;
		try {
			byte[] bytes;
			DataInputStream dis = null;
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore("didmohs", false);
			} catch (RecordStoreNotFoundException _) {
			}
			if (rs == null || rs.getNumRecords() == 0) {
				System.out.println("since not didmohs exists, savehighscoretors");
				if (rs != null) rs.closeRecordStore();
				saveHighScore();
				// Reopened because saveHighScore closes the store it writes.
				rs = RecordStore.openRecordStore("didmohs", false);
			}
			bytes = rs.getRecord(1);
			rs.closeRecordStore();
			dis = new DataInputStream(new ByteArrayInputStream(bytes));
			int oldHs = dis.readInt();

			String dlId = dis.readUTF();

			// When the download id changed, the record is rewritten with the current score, but
			// the comparison below still uses the oldHs read before that.
			if (!dlId.equals(downloadId)) saveHighScore();
			int notifiedHighscore = getScore();
			// Example: stored 3 and maxLevel 7 give a score of 6, which is higher, so the
			// high-score screen is shown with 6.
			if (notifiedHighscore > oldHs) {
				// we have new highscore
				if (uiFactory == null) uiFactory = new UiFactory();
				highScore = notifiedHighscore;

				uiFactory.env.put("highscore", Integer.toString(highScore));
				GuiCanvas screen = uiFactory.createUiFromStream(getClass().getResourceAsStream("/highscore.ui"));
				// Submission runs on the worker as state 9, so a stopped or finished worker is
				// replaced before the screen appears.
				if (worker == null || !worker.isAlive()) {
					worker = new Thread(this);
					worker.start();
				}
				screen.setCommandListener(this);
				showScreen(screen);
				return true;
			}
			else return false;
		} catch (Exception _) {
			return false;
		}
	}

	/**
	 * Writes record 1 of "didmohs" as an int score followed by the UTF download id, replacing it
	 * if present and adding it otherwise.
	 */
	private void saveHighScore() throws RecordStoreException, IOException {
		RecordStore rs = RecordStore.openRecordStore("didmohs", true);

		int value = getScore();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeInt(value);
		dos.writeUTF(downloadId);
		dos.close();
		byte[] bytes = baos.toByteArray();

		if (rs.getNumRecords() > 0) rs.setRecord(1, bytes, 0, bytes.length);
		else rs.addRecord(bytes, 0, bytes.length);

		rs.closeRecordStore();
	}

	/**
	 * The score is one less than the highest level reached; for example, maxLevel 5 gives 4.
	 */
	private int getScore() {
		return MinesweeperCanvas.maxLevel - 1;
	}

	/**
	 * Record 1 of "gotd" stores the download id, the install time and the last-run time; optional
	 * record 2 stores a user id and a fallback download id. An unreadable or missing record counts
	 * as a first run at the current time, which never asks for an upgrade. The result chooses
	 * between the upgrade screen and the ad-download screen.
	 */
	private void checkDailyAd() {
		String curDlId = "";
		String upgradeId = null;
		long n = System.currentTimeMillis();
		long x;
		long curDl2;
		long lastDl;

		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("gotd", false);
			byte[] bytes = rs.getRecord(1);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
			curDlId = dis.readUTF();
			curDl2 = dis.readLong();
			lastDl = dis.readLong();
			try {
				if (rs.getNumRecords() >= 2) {
					bytes = rs.getRecord(2);
					dis = new DataInputStream(new ByteArrayInputStream(bytes));
					String savedUserId = dis.readUTF();
					// The saved user id is adopted only when the JAD gives none or the value
					// "nouser".
					if (userId == null || userId.equals("nouser")) userId = savedUserId;
					upgradeId = dis.readUTF();
				}
			} catch (Exception _) {
			}
		} catch (Exception _) {
			curDlId = downloadId;
			curDl2 = n;
			lastDl = n;
		} finally {
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (Exception _) {
			}
		} 

		System.out.println("n: " + n);
		// A new download id restarts the clock and empties the cached ad record, so isAdComplete
		// later reports no usable cache.
		if (!curDlId.equals(downloadId)) {
			curDlId = downloadId;
			curDl2 = n;
			lastDl = n;
			try {
				rs = RecordStore.openRecordStore("gmsad", false);
				if (rs != null) {
					// Writing zero bytes leaves record 1 present but empty.
					rs.setRecord(1, "a".getBytes(), 0, 0);
					rs.closeRecordStore();
				}
			} catch (Exception _) {
			}
		}
		// x is 23:59:59 local time on the install day.
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(curDl2));
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		x = c.getTime().getTime();
		System.out.println("x: " + x);

		boolean needsUpgrade = false;
		// An upgrade is due when the clock is before the install time, past that day's end, or
		// behind the last run. Example: installed at 10:00 on one day and run at 00:05 the next, n
		// is greater than x.
		if (n < curDl2) needsUpgrade = true;
		if (n > x) needsUpgrade = true;
		if (n < lastDl) needsUpgrade = true;
		// Updated before saving, so the next launch can detect a clock that was set back.
		lastDl = n;

		try {
			rs = RecordStore.openRecordStore("gotd", true);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(curDlId);
			dos.writeLong(curDl2);
			dos.writeLong(lastDl);
			dos.close();
			baos.close();
			byte[] bytes = baos.toByteArray();

			if (rs.getNumRecords() == 0) {
				rs.addRecord(bytes, 0, bytes.length);
			}
			else {
				rs.setRecord(1, bytes, 0, bytes.length);
			}
		} catch (Exception _) {
		} finally {
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Stat slot 5 counts daily checks; buildUpgradeKey sends it to the server.
		incrementStat(5, 1);

		if (needsUpgrade) {
			try {
				showUpgrade();
			} catch (IOException _) {
			}
		}
		else {
			// The id from "gotd" record 2 is used only when the JAD id is missing or "0".
			if ((downloadId == null || downloadId.equals("0")) && upgradeId != null) downloadId = upgradeId;
			try {
				showDownloadAd();
			} catch (IOException ioe) {
			}
		}
	}

	/**
	 * Matches the command by identity against the shared map. A name with no entry gives null,
	 * which never equals a non-null c. Any exception from a handler is shown as an error alert
	 * over the current screen.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == null) return;
		try {
			if (c == GuiCanvas.commandMap.get("startgame")) startGame();
			else if (c == GuiCanvas.commandMap.get("quit")) quitGame();
			else if (c == GuiCanvas.commandMap.get("invite")) showInvite();
			else if (c == GuiCanvas.commandMap.get("selectfriend")) {
				showPhoneSelect((GuiCanvas) d);
			}
			else if (c == GuiCanvas.commandMap.get("friendselected")) {
				acceptPhoneNumber((TextBox) d);
			}
			else if (c == GuiCanvas.commandMap.get("sendinvite")) sendInvite();
			else if (c == GuiCanvas.commandMap.get("upgrade")) upgradeGame();
			else if (c == GuiCanvas.commandMap.get("buygame")) showBuy();
			else if (c == GuiCanvas.commandMap.get("dobuy")) buyGame();
			else if (c == GuiCanvas.commandMap.get("back")) showScreen(previousScreen);
			else if (c == GuiCanvas.commandMap.get("cancel")) showScreen(mainCanvas);
			else if (c == GuiCanvas.commandMap.get("dlad")) downloadAd();
			else if (c == GuiCanvas.commandMap.get("submithighscore")) submitHighScore();
			else if (c == GuiCanvas.commandMap.get("skiphighscoresubmit")) onHighScoreSkipped();
			else if (c == GuiCanvas.commandMap.get("plink")) {
				midlet.platformRequest(linkUrl);
				// The link is handed to the platform and the midlet ends at once.
				midlet.notifyDestroyed();
			}
			else if (c == GuiCanvas.commandMap.get("pro")) showPro();
			else if (c == startCommand) {
				// Calling run directly with state 3 releases the wrapper on the event thread
				// instead of the worker.
				state = 3;
				run();
			}
			else if (c == goCommand) openLink();
		} catch (Exception e) {
			showAlert(new Alert("Error", "Error", null, AlertType.ERROR), currentScreen);
		}
	}

	/**
	 * Both the skip command and the end of a submit come here, so each continues the same way as
	 * the check that raised the screen.
	 */
	private void onHighScoreSkipped() {
		if (pendingAction.equals("upgradecheck")) {
			checkDailyAd();
		}
		if (pendingAction.equals("showendad")) {
			showQuitAd();
		}
	}

	/**
	 * The busy flag stays set until the worker finishes the submit and moves on through
	 * onHighScoreSkipped.
	 */
	private void submitHighScore() {
		((GuiCanvas) currentScreen).setBusy(true);
		state = 9;
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * The selected button's name picks the slot: "inv1" uses the first phone number and any other
	 * name uses the second. A new "friendselected" command is registered each time, so
	 * commandAction matches this text box's button.
	 */
	private void showPhoneSelect(GuiCanvas d) {
		ButtonWidget selW = (ButtonWidget) d.getSelectedWidget();
		String initPhone = "";
		if (selW.getName().equals("inv1")) initPhone = friendPhone1;
		else initPhone = friendPhone2;
		TextBox tb = new TextBox("Select phone number", initPhone, 20, TextField.PHONENUMBER);
		tb.setCommandListener(this);
		Command selectPhoneCommand = new Command("Ok", Command.SCREEN, 1);
		GuiCanvas.commandMap.put("friendselected", selectPhoneCommand);
		tb.addCommand(selectPhoneCommand);
		tb.addCommand((Command) GuiCanvas.commandMap.get("back"));
		showScreen(tb);
	}

	/**
	 * previousScreen is the invite canvas, because showScreen recorded it when the text box
	 * opened. Blank input leaves both the button and the stored number unchanged.
	 */
	private void acceptPhoneNumber(TextBox d) {
		ButtonWidget selW = (ButtonWidget) ((GuiCanvas) previousScreen).getSelectedWidget();
		String phone = d.getString().trim();
		if (phone.length() > 0) {
			selW.setText(phone);
			if (selW.getName().equals("inv1")) friendPhone1 = phone;
			else friendPhone2 = phone;
		}
		showScreen(previousScreen);
	}

	private void downloadAd() {
		if (currentScreen instanceof GuiCanvas) ((GuiCanvas) currentScreen).setBusy(true);
		// The worker picks up state 8 and replaces the error form or the current screen when done.
		state = 8;
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	private void openLink() {
		try {
			// The quit ad (state 6) follows the second ad URL; every other state follows the
			// first.
			String url = state == 6 ? adUrl2 : adUrl1;
			if (url.equals("didmo://pro")) {
				if (proValue != null) showAlert(new Alert("Jippi", "Du Ã¤r redan PRO!", null, AlertType.ERROR), adCanvas);
				else showBecomePro();
			}
			else if (url.startsWith("sms://")) showBecomePro();
			else {
				midlet.platformRequest(url);
				midlet.notifyDestroyed();
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Builds the PRO offer in code rather than from a .ui file. The "dobuy" command is registered
	 * once and reused. A new worker is started with stopped cleared, because buyGame relies on a
	 * live worker waiting on lock.
	 */
	private void showBecomePro() {
		proCanvas = new GuiCanvas();
		proCanvas.setTitle("Become PRO", 0xffffff, 0x7777ff);
		proCanvas.setValign(2);
		proCanvas.setBorderWidth(6);
		Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		String text;
		String btnText;
		// For SMS ads, the text and button label come from the JAD properties smsadtext and
		// smsadbtn.
		if (adUrl1.startsWith("sms://")) {
			text = midlet.getAppProperty("smsadtext");
			btnText = midlet.getAppProperty("smsadbtn");
		}
		else {
			text = "Become PRO now and gain many benefits! Read more about PRO at http://www.gamehub.example";
			btnText = "Become PRO";
		}
		Container proW = new Container(proCanvas);
		ButtonWidget textW = new ButtonWidget(proCanvas);
		textW.isInteractive = false;
		textW.style.font = f;
		textW.setText(text);
		proW.addWidget(textW);
		proButton = new ButtonWidget(proCanvas);
		proButton.setText(btnText);
		if (!GuiCanvas.commandMap.containsKey("dobuy")) GuiCanvas.commandMap.put("dobuy", new Command("", Command.ITEM, 1));
		proButton.setPushCommand((Command) GuiCanvas.commandMap.get("dobuy"));
		proW.addWidget(proButton);
		menuButtonD = new ButtonWidget(proCanvas);
		menuButtonD.setText("Back");
		menuButtonD.setPushCommand((Command) GuiCanvas.commandMap.get("cancel"));
		proW.addWidget(menuButtonD);
		Style selectedStyle = new Style();
		selectedStyle.border = true;
		selectedStyle.padding = 2;
		selectedStyle.horizontalExpand = true;
		selectedStyle.color = 0xaaaaff;
		proButton.setFocusStyle(selectedStyle);
		menuButtonD.setFocusStyle(selectedStyle);
		proCanvas.setCommandListener(this);
		proCanvas.showMenuBar = true;
		proCanvas.addCommand(GuiCanvas.SELECT_COMMAND);
		proCanvas.setMainWidget(proW);
		showScreen(proCanvas);
		stopped = false;
		worker = new Thread(this);
		worker.start();
	}

	/**
	 * The key is built before clearDownloadStats runs, so the current counters go into the
	 * requested URL; the midlet then exits.
	 */
	private void upgradeGame() throws IOException {
		int w = 0;
		int h = 0;
		if (currentScreen instanceof GuiCanvas) {
			w = ((GuiCanvas) currentScreen).getWidth();
			h = ((GuiCanvas) currentScreen).getHeight();
		}
		String st = buildUpgradeKey(w, h);
		clearDownloadStats();
		midlet.platformRequest("http://wap.gamehub.example/" + st + "/" + userId + ".jad");
		midlet.notifyDestroyed();
	}

	/**
	 * Deleting the store resets every counter; incrementStat recreates it with zeros.
	 */
	private void clearDownloadStats() {
		try {
			RecordStore.deleteRecordStore("gotdstat");
		} catch (Exception _) {
		}
	}

	private void showBuy() {
		buyCanvas = uiFactory.createUiFromStream(getClass().getResourceAsStream("/buy.ui"));
		buyCanvas.setCommandListener(this);
		showScreen(buyCanvas);
	}

	private void showPro() {
		proCanvas = uiFactory.createUiFromStream(getClass().getResourceAsStream("/pro.ui"));
		proCanvas.setCommandListener(this);
		showScreen(proCanvas);
	}

	private void buyGame() {
		// Ignores repeated presses while a purchase SMS is already pending.
		if (state == 5) return;
		state = 5;
		synchronized (lock) {
			lock.notify();
		}
	}

	private void sendSms(String receiver, String body) throws IOException {
		MessageConnection conn = null;
		conn = (MessageConnection)Connector.open(receiver, Connector.WRITE);
		try {
			TextMessage textMsg = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
			textMsg.setPayloadText(body);
			conn.send(textMsg);
		} finally {
			conn.close();
		}
	}

	/**
	 * Shows the start ad if /ad.png or a downloaded ad exists; otherwise it hands control to the
	 * game straight away.
	 */
	private void startGame() {
		mainCanvas.deactivate();
		currentScreen = null;
		if (adImage == null) try {
			adImage = Image.createImage("/ad.png");
		} catch (IOException _) {
		}
		if (adImage != null) {
			state = 2;
			adCanvas = new GuiCanvas();
			adCanvas.setBackground(adImage);
			adCanvas.bgColor = adBgColor;
			adCanvas.overlayLeftText = "Start Game";
			adCanvas.overlayRightText = "Go to";
			adCanvas.addCommand(startCommand);
			adCanvas.addCommand(goCommand);
			display.setCurrent(adCanvas);
			// Stat slot 2 counts start-ad views.
			incrementStat(2, 1);
		}
		else {
			state = 1;
		}
		// Stopping the loop in both cases; with state 2 the worker goes on to its post-loop ad
		// timer instead of exiting.
		stopped = true;
		synchronized (lock) {
			lock.notify();
		}
		// Without an ad, this thread waits for the worker to finish and then frees the wrapper
		// itself.
		if (state != 2) {
			try {
				worker.join();
			} catch (Exception _) {
			}
			worker = null;
			releaseResources();
		}
	}

	/**
	 * Drops the references to menus, images and the factory so they can be collected, then calls
	 * the midlet's fulmetoden and fulmetoden2; any exception from those is ignored.
	 */
	private void releaseResources() {
		bannerImage = null;

		mainCanvas = null;
		menuButtonA = null;
		menuButtonB = null;
		menuButtonC = null;
		linkButton = null;
		buyCanvas = null;
		menuButtonD = null;
		errorForm = null;
		if (adCanvas != null) adCanvas.deactivate();
		adCanvas = null;
		uiFactory = null;

		System.gc();
		Thread.yield();

		try {
			((Didmo) midlet).fulmetoden();
			Thread.yield();
			((Didmo) midlet).fulmetoden2();
		} catch (Exception e) {
		}
	}

	/**
	 * Clearing both numbers makes the worker skip any slot the user never filled.
	 */
	private void showInvite() {
		friendPhone1 = null;
		friendPhone2 = null;
		GuiCanvas inviteW = uiFactory.createUiFromStream(getClass().getResourceAsStream("/invite.ui"));
		inviteW.setCommandListener(this);
		showScreen(inviteW);
	}

	private void sendInvite() {
		Form f = new Form("Wait");
		f.append("Your invitation is beeing sent, one moment...");
		showScreen(f);
		// State is set inside the monitor, so the worker sees 4 once notify releases it.
		synchronized (lock) {
			state = 4;
			lock.notify();
		}
	}

	/**
	 * On the quit ad itself a second quit exits; anywhere else it shows the quit ad first.
	 */
	private void quitGame() {
		stopped = true;
		synchronized (lock) {
			lock.notify();
		}
		if (state != 6) showQuitAd();
		else midlet.notifyDestroyed();
	}

	private void showUpgrade() throws IOException {
		upgradeCanvas = uiFactory.createUiFromStream(getClass().getResourceAsStream("/upgrade.ui"));
		// Without a pay number, the buy button is removed from the upgrade screen.
		if (payNumber == null) {
			Container w = (Container) upgradeCanvas.mainWidget;
			w.removeWidget(w.findWidget("buybtn"));
		}
		upgradeCanvas.setCommandListener(this);
		showScreen(upgradeCanvas);
	}

	private void showDownloadAd() throws IOException {
		GuiCanvas dlw = uiFactory.createUiFromStream(getClass().getResourceAsStream("/dlad.ui"));
		dlw.setCommandListener(this);
		showScreen(dlw);
	}

	/**
	 * Only GuiCanvas screens are deactivated and activated. Back uses a single remembered screen,
	 * so pressing back twice returns to the screen the first back left.
	 */
	private void showScreen(Displayable d) {
		if (currentScreen != null && currentScreen instanceof GuiCanvas) ((GuiCanvas) (currentScreen)).deactivate();
		if (d instanceof GuiCanvas) ((GuiCanvas) d).activate();
		previousScreen = currentScreen;
		currentScreen = d;
		display.setCurrent(currentScreen);
	}

	/**
	 * Unlike showScreen, previousScreen is not changed; after the alert, the display returns to
	 * alertedScreen.
	 */
	private void showAlert(Alert a, Displayable alertedScreen) {
		if (currentScreen != null && currentScreen instanceof GuiCanvas) ((GuiCanvas) (currentScreen)).deactivate();
		if (alertedScreen instanceof GuiCanvas) ((GuiCanvas) alertedScreen).activate();
		currentScreen = alertedScreen;
		display.setCurrent(a, alertedScreen);
	}

	/**
	 * Serves two roles: the worker loop, and the release step for state 3, which is reached
	 * through callSerially or a direct call. State 1 means the game already owns the display, so
	 * nothing is done.
	 */
	public void run() {
		if (state == 1) return;
		if (state == 3) {
			worker = null;
			state = 1;
			releaseResources();
			return;
		}

		while (!stopped) {
			synchronized (lock) {
				try {
					lock.wait();
				} catch (Exception _) {
				}
			}
			// stopped is checked again after waking, so a stop request is not treated as a job.
			if (stopped) break;
			// Numbers are reduced to digits and '+' and sent to port 5000. One failure marks the
			// whole batch as failed and records no stat, even if the first SMS went out.
			if (state == 4) {
				state = 0;
				boolean ok = true;
				int smsesSent = 0;
				StringBuffer sb = new StringBuffer();
				sb.append("Play free mobile games with GameHub! http://invite.gamehub.example/");
				sb.append(userId);
				String invBody = sb.toString();

				try {
					if (friendPhone1 != null && friendPhone1.length() > 0) {
						friendPhone1 = digitsOnly(friendPhone1);
						sendSms("sms://" + friendPhone1 + ":5000", invBody);
						smsesSent++;
					}
					Thread.yield();
					if (friendPhone2 != null && friendPhone2.length() > 0) {
						friendPhone2 = digitsOnly(friendPhone2);
						sendSms("sms://" + friendPhone2 + ":5000", invBody);
						smsesSent++;
					}
					Thread.yield();
				} catch (Exception e) {
					ok = false;
				}
				if (ok) {
					// Stat slot 0 counts invitations sent.
					if (smsesSent == 1) incrementStat(0, 1);
					else if (smsesSent == 2) incrementStat(0, 2);
					showAlert(new Alert("Success", "Your invitation was sent!", null, AlertType.INFO), mainCanvas);
				}
				else
					showAlert(new Alert("Error", "GameHub was unable to send your invitation, please check the phone numbers.", null, AlertType.ERROR), mainCanvas);
			}
			else if (state == 5) {
				state = 0;
				// This local value shadows the field and reads the JAD id, not any id the ad
				// server may have set.
				String downloadId = midlet.getAppProperty("DownloadId");
				try {
					sendSms("sms://" + payNumber + ":5000", payCode + " " + downloadId);
					midlet.notifyDestroyed();
				} catch (Exception e) {
					errorForm = new Form("Error");
					String[] params = {payNumber, payCode, downloadId, payCost};
					// If the SMS cannot be sent, the form shows a text built from the pay number,
					// code, download id and cost.
					errorForm.append(Locale.get(1, params));
					errorForm.setCommandListener(this);
					showScreen(errorForm);
				}
			}
			else if (state == 8) {
				String newUserId = "";
				String newDownloadId = "";
				boolean updateState = false;
				byte[] oldState = null;
				byte[] adImageData = null;
				byte[] adImage2Data = null;
				byte[] bg = null;
				byte[] linkImage = null;
				try {
					// Checks whether the cached ad record is complete; the result is sent to the
					// server as a=. The bytes are then dropped to free memory before the download.
					boolean useOldState = isAdComplete((oldState = readAdRecord()));
					oldState = null;
					System.gc();
					HttpConnection conn = null;
					InputStream is = null;
					try {
						int w = mainCanvas.getWidth();
						int h = mainCanvas.getHeight();
						String url = "http://www.gamehub.example/distribution/reklam.s";
						String postText = "uid=" + userId + "&dlad=dlad&m=2&v=1&w=" + w + "&h=" + h + "&dlid=" + downloadId + "&j=" + GuiCanvas.supportsJpeg;
						postText = postText + "&s=" + System.getProperty("streamable.contents");
						postText = postText + "&a=" + useOldState;
						postText = postText + "&st=" + buildUpgradeKey(w, h);
						String didmoId = midlet.getAppProperty("didmomid");
						if (didmoId != null) postText = postText + "&mid=" + didmoId;
						// Only spaces and slashes are escaped, so '&' and '=' still separate the
						// form fields.
						postText = encodeUrl(postText);
						conn = (HttpConnection) Connector.open(url);
						conn.setRequestMethod("POST");
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						conn.setRequestProperty("User-Agent",
								"Profile/MIDP-1.0 Confirguration/CLDC-1.0");
						conn.setRequestProperty("Content-Language", "en-CA");
						byte[] dataBytes = postText.getBytes("iso-8859-1");
						conn.setRequestProperty("Content-Length", Integer
								.toString(dataBytes.length));
						OutputStream os = conn.openOutputStream();
						os.write(dataBytes);
						os.flush();
						os.close();

						int response = conn.getResponseCode();
						if (response != HttpConnection.HTTP_OK) {
							throw new IOException("HTTP response code: "
									+ response);
						}
						is = conn.openInputStream();
						// A reply without a positive length is rejected, and the catch below shows
						// the error form.
						int len = (int) conn.getLength();
						if (len > 0) {
							// The counters are cleared only once the server has answered with
							// content.
							clearDownloadStats();
							// the whole reply first: available() on the network stream may be 0 before it all arrives
							byte[] reply = new byte[len];
							new DataInputStream(is).readFully(reply);
							DataInputStream dis = new DataInputStream(new ByteArrayInputStream(reply));
							// Each entry is an int tag, an int length, then a body. Tags 1 to 5
							// read their own fields and ignore the length. Any other tag is
							// skipped by its length, so newer tags do not break parsing.
							while (dis.available() > 0) {
								int tag = dis.readInt();
								int messageLen = dis.readInt();
								switch (tag) {
									case 1:
										String linkText = dis.readUTF();
										String linkUrl = dis.readUTF();
										linkImage = readBytes(dis);
										addLinkButton(linkText, linkUrl, createImage(linkImage));
										break;
									case 2:
										String imageUrl = dis.readUTF();
										adBgColor = dis.readInt();
										adImageData = readBytes(dis);
										adImage = createImage(adImageData);
										if (adImage != null) {
											adUrl1 = imageUrl;
											// Only a start ad (tag 2) that decodes causes the
											// cache to be rewritten below.
											updateState = true;
										}
										break;
									case 3:
										imageUrl = dis.readUTF();
										adBgColor = dis.readInt();
										adImage2Data = readBytes(dis);
										adImage2 = createImage(adImage2Data);
										if (adImage2 != null) {
											adUrl2 = imageUrl;
										}
										break;
									case 4:
										bg = readBytes(dis);
										Image bgImage = null;
										if (bg != null) {
											bgImage = createImage(bg);
										}
										if (bgImage != null)
											mainCanvas.setBackground(bgImage);
										break;
									case 5:
										newUserId = dis.readUTF();
										newDownloadId = dis.readUTF();
										break;
									default:
										// unknown tag...
										if (messageLen > 0) dis.skipBytes(messageLen);
										break;
								}
							}
						}
						else
							throw new IOException("Content length required");
					} catch (EOFException _) {
					} catch (IOException ioe) {
						throw ioe;
					} finally {
						if (is != null) is.close();
						if (conn != null) conn.close();
					}

					// Cache layout: UTF start URL, quit URL, link URL and link text, an int
					// colour, then four length-prefixed blobs for the start ad, quit ad,
					// background and link icon. A length of 0 means absent. restoreAdState and
					// isAdComplete read the same layout.
					if (updateState) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						DataOutputStream oos = new DataOutputStream(baos);
						oos.writeUTF(adUrl1);
						oos.writeUTF(adUrl2);
						oos.writeUTF(linkUrl);
						if (linkButton != null) oos.writeUTF(linkButton.text);
						else oos.writeUTF("");
						oos.writeInt(adBgColor);
						if (adImageData != null) {
							oos.writeInt(adImageData.length);
							oos.write(adImageData);
						}
						else oos.writeInt(0);
						if (adImage2Data != null) {
							oos.writeInt(adImage2Data.length);
							oos.write(adImage2Data);
						}
						else oos.writeInt(0);
						if (bg != null) {
							oos.writeInt(bg.length);
							oos.write(bg);
						}
						else oos.writeInt(0);
						if (linkImage != null) {
							oos.writeInt(linkImage.length);
							oos.write(linkImage);
						}
						else oos.writeInt(0);
						writeRecord("gmsad", 1, baos.toByteArray());
						baos = null;
						oos = null;
						adImageData = null;
						adImage2Data = null;
						linkImage = null;
						bg = null;
					}
					else if (useOldState) {
						// If no new start ad arrived but the cache was complete, the cached ads
						// and buttons are reapplied.
						restoreAdState();
					}

					// Empty URLs become null, so the post-loop ad code treats them as having no
					// link.
					if (adUrl1 != null && adUrl1.length() == 0) adUrl1 = null;
					if (adUrl2 != null && adUrl2.length() == 0) adUrl2 = null;
					if (newUserId.length() != 0) {
						userId = newUserId;
					}
					if (newDownloadId.length() != 0) {
						downloadId = newDownloadId;
					}
					// New ids are stored in "gotd" record 2, where checkDailyAd reads them on
					// later launches.
					if (newUserId.length() > 0) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						DataOutputStream oos = new DataOutputStream(baos);
						oos.writeUTF(newUserId);
						oos.writeUTF(newDownloadId);
						oos.close();
						writeRecord("gotd", 2, baos.toByteArray());
					}
					showScreen(mainCanvas);
				} catch (Throwable e) {
					Form f = new Form("Error");
					f.append("Could not connect to advertisement server, this might be a temporary problem");
					f.addCommand((Command) GuiCanvas.commandMap.get("dlad"));
					f.addCommand((Command) GuiCanvas.commandMap.get("quit"));
					f.setCommandListener(this);
					showScreen(f);
				}
			}
			else if (state == 9) { // do submit highscore
				HttpConnection conn = null;
				try {
					String url = "http://www.gamehub.example/distribution/reklam.s";
					String postText = "uid=" + userId + "&submiths=submiths&v=1&dlid=" + downloadId + "&score=" + highScore;
					postText = encodeUrl(postText);
					conn = (HttpConnection) Connector.open(url);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream os = conn.openOutputStream();
					os.write(postText.getBytes("iso-8859-1"));
					os.flush();
					os.close();
					int response = conn.getResponseCode();
					if (response != HttpConnection.HTTP_OK) {
						throw new IOException("HTTP response code: "
								+ response);
					}
					InputStream is = conn.openInputStream();
					StringBuffer sb = new StringBuffer();
					while (true) {
						int b = is.read();
						if (b == -1) break;
						sb.append((char) b);
					}
					is.close();
					if (sb.toString().equals("OK")) {
						saveHighScore();
					}
				} catch (Throwable t) {
				} finally {
					try {
						if (conn != null) conn.close();
					} catch (IOException _) {
					}
				}
				// a failed submit keeps the old highscore and goes on as a skip does
				onHighScoreSkipped();
			}
		}

		// States 2 and 6 wait four seconds before the overlay with the link commands appears. With
		// no URL, the quit ad exits, and the start ad releases the wrapper by running this method
		// again on the event thread as state 3.
		if (state == 2 || state == 6) {
			try {
				Thread.sleep(4000);
			} catch (InterruptedException _) {
			}
			if ((state == 2 && adUrl1 != null) || (state == 6 && adUrl2 != null)) {
				adCanvas.showOverlay();
				adCanvas.activate();
				adCanvas.setCommandListener(this);
			}
			else {
				if (state == 6) {
					midlet.notifyDestroyed();
					return;
				}
				state = 3;
				display.callSerially(this);
			}
		}
	}

	/**
	 * Stats slots 5, 2, 3 and 0 are appended in that order, with zeros when the record is missing
	 * or not six bytes. Example: 240x320, download id 77 and stats {1,0,4,2,0,9} give
	 * "up2_240_320_77_9_4_2_1".
	 */
	private String buildUpgradeKey(int w, int h) {
		byte[] stats = null;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("gotdstat", false);
			stats = rs.getRecord(1);
		} catch (Exception _) {
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception _) {
			}
		}
		if (stats == null || stats.length != 6) {
			stats = new byte[6];
		}
		// The stats are signed bytes, so a count that wrapped past 127 appears as a negative
		// number.
		return "up2_" + w + "_" + h + "_" + downloadId + "_" + (int) stats[5] + "_" + (int) stats[2] + "_" + (int) stats[3] + "_" + (int) stats[0];
	}

	/**
	 * Rebuilds the ad URLs, colour, images, main background and link button from the "gmsad"
	 * record; on any error, the fields already read are kept.
	 */
	private void restoreAdState() {
		try {
			RecordStore rs = RecordStore.openRecordStore("gmsad", false);
			byte[] data = rs.getRecord(1);
			rs.closeRecordStore();
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			adUrl1 = dis.readUTF();
			adUrl2 = dis.readUTF();
			String addBtnUrl = dis.readUTF();
			String addBtnText = dis.readUTF();
			adBgColor = dis.readInt();
			Image[] images = new Image[4];
			// The four blobs come in the order written: start ad, quit ad, background, link icon.
			for (int i = 0; i < 4; i++) {
				int len = dis.readInt();
				if (len > 0) {
					byte[] d = new byte[len];
					dis.readFully(d);
					images[i] = Image.createImage(d, 0, len);
				}
			}
			adImage = images[0];
			adImage2 = images[1];
			if (images[2] != null) {
				mainCanvas.setBackground(images[2]);
			}
			// A link button is added only when a link URL was stored.
			if (addBtnUrl.length() != 0) {
				addLinkButton(addBtnText, addBtnUrl, images[3]);
			}
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Registers a fresh "plink" command, so commandAction follows this button's URL. The button
	 * goes before the menu's last widget, and polish re-lays out the menu.
	 */
	private void addLinkButton(String addBtnText, String addBtnUrl, Image image) {
		linkUrl = addBtnUrl;
		linkButton = new ButtonWidget(mainCanvas);
		linkButton.setText(addBtnText);
		linkButton.icon = image;
		Style linkFocStyle = uiFactory.getStyle("btnf");
		linkButton.setFocusStyle(linkFocStyle);
		Command linkCommand = new Command("", Command.ITEM, 1);
		GuiCanvas.commandMap.put("plink", linkCommand);
		linkButton.setPushCommand(linkCommand);
		Container mainW = (Container) mainCanvas.mainWidget;
		mainW.addWidget(mainW.getNumWidgets() - 1, linkButton);
		mainCanvas.polish();
	}

	/**
	 * Skips the four strings and the colour, then checks only that the start-ad length fits in the
	 * remaining bytes. A stored length of 0 counts as complete, and an empty record fails with EOF
	 * and gives false.
	 */
	private boolean isAdComplete(byte[] data) {
		if (data == null) return false;
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		try {
			dis.readUTF();
			dis.readUTF();
			dis.readUTF();
			dis.readUTF();
			dis.readInt();
			int len = dis.readInt();
			return dis.available() >= len;
		} catch (IOException _) {
			return false;
		}
	}

	/**
	 * Returns null when the store or record is missing; the finally block closes the store, or
	 * ignores the error when rs is null.
	 */
	private byte[] readAdRecord() {
		byte[] data = null;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("gmsad", false);
			data = rs.getRecord(1);
		} catch (Exception _) {
			return null;
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception _) {
			}
		}
		return data;
	}

	/**
	 * Writes only when more than data.length + 2048 bytes remain free. An index past the record
	 * count appends the record instead. The result is false only on an exception, including when
	 * the space check skipped the write.
	 */
	private boolean writeRecord(String name, int index, byte[] data) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, true);
			if (rs.getSizeAvailable() > data.length + 2048) {
				if (rs.getNumRecords() >= index) {
					rs.setRecord(index, data, 0, data.length);
				}
				else rs.addRecord(data, 0, data.length);
			}
		} catch (Exception _) {
			return false;
		} finally {
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (Exception _) {
			}
		}
		return true;
	}

	/**
	 * Example: "a b/c" becomes "a%20b%2Fc".
	 */
	private String encodeUrl(String url) {
		StringBuffer sb = new StringBuffer();
		int len = url.length();
		for (int i = 0; i < len; i++) {
			char ch = url.charAt(i);
			if (ch == ' ') {
				sb.append("%20");
			}
			else {

				if (ch == '/') sb.append("%2F");
				else sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Reads an int length and then that many bytes, in chunks of at most 4096. A length of 0 or
	 * less returns null; a stream that ends early throws EOFException, which is caught and also
	 * returns null.
	 */
	private byte[] readBytes(DataInputStream dis) {
		try {
			int len = dis.readInt();
			if (len > 0) {
				int chunk = Math.min(len, 4096);
				ByteArrayOutputStream baos = new ByteArrayOutputStream(chunk);
				byte[] buf = new byte[chunk];
				int remaining = len;
				while (remaining > 0) {
					int n = dis.read(buf, 0, Math.min(remaining, buf.length));
					if (n < 0) throw new EOFException();
					baos.write(buf, 0, n);
					remaining -= n;
				}
				return baos.toByteArray();
			}
			else {
				return null;
			}
		} catch (IOException ioe) {
			return null;
		}
	}

	/**
	 * Returns null for bytes that do not decode or for null data, so callers only need a null
	 * check.
	 */
	private Image createImage(byte[] data) {
		try {
			return Image.createImage(data, 0, data.length);
		} catch (Exception _) {
			return null;
		}
	}

	/**
	 * Keeps digits and '+'; for example, "+1 (555) 01" becomes "+155501".
	 */
	private String digitsOnly(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isDigit(c) || c == '+') sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * The "gotdstat" store holds one six-byte record, created with zeros when missing. Each slot
	 * is a signed byte that wraps, so 127 + 1 gives -128. All errors are ignored.
	 */
	private void incrementStat(int loc, int delta) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("gotdstat", true);
			byte[] stats = null;
			if (rs.getNumRecords() == 0) {
				stats = new byte[6];
				rs.addRecord(stats, 0, stats.length);
			}
			stats = rs.getRecord(1);
			if (stats.length != 6) {
				byte[] s = new byte[6];
				System.arraycopy(stats, 0, s, 0, 6);
				stats = s;
			}
			stats[loc] += delta;
			rs.setRecord(1, stats, 0, stats.length);
		} catch (Exception _) {
		} finally {
			try {
				rs.closeRecordStore();
			} catch (Exception _) {
			}
			rs = null;
		}
	}

	/**
	 * The first call stores the midlet and display, builds the wrapper and runs the upgrade check;
	 * errors in construct are ignored. Later calls pass straight to fulmetoden2 once the game is
	 * running (state 1), and otherwise only clear paused.
	 */
	public static void hejsan(MIDlet m) {
		if (instance == null) {
			midlet = m;
			display = Display.getDisplay(midlet);
			instance = new Wrapper();
			try {
				instance.construct();
			} catch (Exception _) {
			}
			instance.checkUpgrade();
		}
		else {
			if (instance.state == 1) {
				try {
					((Didmo) midlet).fulmetoden2();
				} catch (Exception _) {
				}
				return;
			}
			else {
				if (paused) {
					paused = false;
				}
			}
		}
	}

	/**
	 * While the game runs, the pause goes to the midlet's pauseOrig; otherwise the wrapper just
	 * notes it.
	 */
	public static void pause() {
		if (instance.state == 1) {
			((Didmo) midlet).pauseOrig();
		}
		else {
			paused = true;
		}
	}

	/**
	 * Uses the downloaded quit ad or /ad2.png, and exits at once if neither exists. With stopped
	 * set, a live worker leaves its loop for the ad timer, and a new worker skips the loop and
	 * goes straight to it.
	 */
	private void showQuitAd() {
		if (adImage2 == null) try {
			adImage2 = Image.createImage("/ad2.png");
		} catch (IOException _) {
		}
		if (adImage2 != null) {
			// Stat slot 3 counts quit-ad views.
			incrementStat(3, 1);
			state = 6;
			adCanvas = new GuiCanvas();
			adCanvas.setBackground(adImage2);
			adCanvas.bgColor = adBgColor;
			adCanvas.overlayLeftText = "Quit";
			adCanvas.overlayRightText = "Go to";
			adCanvas.addCommand(quitCommand);
			adCanvas.addCommand(goCommand);
			display.setCurrent(adCanvas);
			stopped = true;
			if (worker != null && worker.isAlive()) {
				synchronized (lock) {
					lock.notifyAll();
				}
			}
			else {
				worker = new Thread(this);
				worker.start();
			}
		}
		else {
			midlet.notifyDestroyed();
		}
	}
	
	/**
	 * Called when the game ends. Clearing stopped and state lets the worker loop serve the
	 * high-score submit again, and "showendad" makes the skip or submit continue to the quit ad.
	 */
	public static void onEnd() {
		instance.state = 0;
		instance.stopped = false;
		instance.pendingAction = "showendad";
		if (!instance.checkHighScore(true)) {
			instance.onHighScoreSkipped();
		}
	}

	/**
	 * Detects the Wireless Messaging API by looking up its connection class by name.
	 */
	public static boolean isWMAPresent() {
		try {
			Class.forName("javax.wireless.messaging.MessageConnection");
			return true;
		} catch (Exception _) {
			return false;
		}
	}
}
