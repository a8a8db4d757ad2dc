/*
 * Runs on the Swing event thread once a search ends, reporting the result to the dialog and
 * setting status text for zero, over-limit or normal counts. Next and previous are enabled only
 * when there are hits; the find button and the cursor are always restored.
 */
package com.xk72.charles.gui.find;

import com.xk72.charles.lib.NumberFormatter;

final class StatusUpdater
        implements Runnable
{
  private FindOptions options;
  private int count;
  private SearchSession session;

  StatusUpdater(SearchSession session, FindOptions options, int hitCount)
  {
    this.session = session;
    this.options = options;
    this.count = hitCount;
  }

  public final void run()
  {
    AdvancedFindDialog.searchCompleted(session.dialog, options, count);

    if (count == 0) {
      session.dialog.statusLabel.setText("未找到结果.");
    } else {
      if (count > 100000)
        session.dialog.statusLabel.setText("结果太多, 显示第一个 " + NumberFormatter.getInstance().format(100000L) + ".");
      else {
        session.dialog.statusLabel.setText("显示 " + NumberFormatter.getInstance().format(count) + " 结果");
      }
      session.dialog.nextButton.setEnabled(true);
      session.dialog.previousButton.setEnabled(true);
    }
    session.dialog.findButton.setEnabled(true);
    session.dialog.setCursor(null);
  }
}
