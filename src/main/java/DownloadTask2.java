/*
 * Runs on a timer thread to store the selected entry through Didmo.saveRecords, then updates and
 * saves progress and shows a completion alert before returning to the menu; any exception shows an
 * error form instead and leaves progress untouched.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

class DownloadTask2 extends TimerTask
{
  private final DownloadForm owner;
  
  DownloadTask2(DownloadForm f)
  {
      owner = f;
  }

  public void run() 
  {
    // The last stage: the timer's thread ends once this task has run.
    DownloadForm.getTimer(owner).cancel();
    try 
    {
      Didmo.saveRecords( DownloadForm.getName( owner ), Didmo.values[DownloadForm.getSelectedIndex(owner)]);
    } 
    catch (Exception e) {
      MessageForm messageForm = new MessageForm("Error!", "Cannot download image(s)! Device has too small memory capacity! Please send info to support@games.example...");
      Display.getDisplay(Didmo.instance).setCurrent(messageForm);
      return;
    }

    // Clear image cache
    MinesweeperCanvas.imageCache.clear();

    if(MinesweeperCanvas.bestLevel < DownloadForm.getSelectedIndex(owner) + 1)
      MinesweeperCanvas.bestLevel = DownloadForm.getSelectedIndex(owner) + 1; 
    MinesweeperCanvas.levelName = Didmo.keys[DownloadForm.getSelectedIndex(owner)];
    MinesweeperCanvas.saveProgress();
    Alert alert = new Alert("Download", "Download completed!", null, AlertType.INFO);
    alert.setTimeout(3000);
    Display.getDisplay(Didmo.instance).setCurrent(alert, Didmo.menuScreen);
  }
}
