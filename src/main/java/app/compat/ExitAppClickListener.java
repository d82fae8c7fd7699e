/*
 * A dialog button listener that forwards the click, with its dialog and button index, to
 * MainActivity.runExitApplication for the activity it was given.
 */
package app.compat;

import android.content.DialogInterface;
import com.valrovel.student.MainActivity;

public class ExitAppClickListener implements DialogInterface.OnClickListener {
  private final MainActivity activity;

  public ExitAppClickListener(int kind, MainActivity activity) { this.activity = activity; }

  @Override
  public void onClick(DialogInterface d, int w) { MainActivity.runExitApplication(activity, d, w); }
}
