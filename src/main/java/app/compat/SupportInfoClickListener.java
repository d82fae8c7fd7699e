/*
 * A dialog button listener that passes the support text fixed at construction, with the dialog and
 * button index, to MainActivity.runCopySupportInfo. The test finds the ticket on the clipboard
 * after the neutral button.
 */
package app.compat;

import android.content.DialogInterface;
import com.valrovel.student.MainActivity;

public class SupportInfoClickListener implements DialogInterface.OnClickListener {
  private final MainActivity activity;
  private final String info;

  public SupportInfoClickListener(MainActivity activity, String info, int kind) { this.activity = activity; this.info = info; }

  @Override
  public void onClick(DialogInterface d, int w) { MainActivity.runCopySupportInfo(activity, info, d, w); }
}
