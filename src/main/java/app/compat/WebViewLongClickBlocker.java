/*
 * A long-click listener whose result comes from MainActivity.blockLongClick. The test expects
 * true, meaning the click is consumed.
 */
package app.compat;

import android.view.View;
import com.valrovel.student.MainActivity;

public class WebViewLongClickBlocker implements View.OnLongClickListener {
  @Override
  public boolean onLongClick(View v) { return MainActivity.blockLongClick(v); }
}
