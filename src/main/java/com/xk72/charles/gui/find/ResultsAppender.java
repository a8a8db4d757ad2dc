package com.xk72.charles.gui.find;

import java.util.List;

/**
 * Adds one batch of hits to the dialog's results, on the event thread.
 */
final class ResultsAppender implements Runnable
{
  private final SearchSession session;
  private final List<ModelNodeHit> hits;

  ResultsAppender(SearchSession session, List<ModelNodeHit> hits)
  {
    this.session = session;
    this.hits = hits;
  }

  public void run()
  {
    session.dialog.appendHits(hits);
  }
}
