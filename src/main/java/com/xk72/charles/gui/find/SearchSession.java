/*
 * Tracks one running find: start, then expectBatch before each batch, addHits as batches arrive
 * and finishProducing when done. It finishes once every announced batch has arrived after
 * producing ends, on cancel, or at the hit limit; hits reach the tree via ResultsAppender and the
 * final count via StatusUpdater, both on the Swing event thread.
 */
package com.xk72.charles.gui.find;

import java.util.List;

import javax.swing.SwingUtilities;

final class SearchSession
        implements SearchListener
{
  final AdvancedFindDialog dialog;
  private FindOptions options;
  private int expectedBatches;
  private int receivedBatches;
  private int hitCount;
  private boolean finished;
  private boolean producerDone;

  SearchSession(AdvancedFindDialog dialog)
  {
    this.dialog = dialog;
    expectedBatches = 0;
    receivedBatches = 0;
    hitCount = 0;
    // Starts finished so the first start call is allowed.
    finished = true;
  }

  public final synchronized void start(FindOptions options)
  {
    if (!finished) throw new IllegalStateException("已搜索.");
    this.options = options;
    expectedBatches = 0;
    receivedBatches = 0;
    hitCount = 0;
    finished = false;
    producerDone = false;
  }

  public final synchronized void cancel()
  {
    finished = true;
    producerDone = true;
    notifyFinished();
  }

  public final synchronized boolean isFinished() {
    return finished;
  }

  public final synchronized void finishProducing()
  {
    if (producerDone) throw new IllegalStateException("搜索阶段已完成");
    producerDone = true;

    // the search ends once every announced batch has arrived
    if (receivedBatches == expectedBatches) {
      finished = true;
      notifyFinished();
    }
  }

  public final synchronized void expectBatch()
  {
    if (producerDone) throw new IllegalStateException("搜索阶段已完成");
    expectedBatches += 1;
  }

  public final synchronized void addHits(List<ModelNodeHit> hits)
  {
    if (finished) {
      return;
    }
    // The limit is checked before adding, so the crossing batch is still shown: at 99990 hits a
    // batch of 50 gives 100040, and the next batch only ends the search.
    if (hitCount < 100000) {
      hitCount += hits.size();
      SwingUtilities.invokeLater(new ResultsAppender(this, hits));
      receivedBatches += 1;

      if ((producerDone) && (receivedBatches == expectedBatches))
        finished = true;
    }
    else {
      // hit limit reached, stop collecting
      finished = true;
    }
    if (finished)
      notifyFinished();
  }

  private void notifyFinished()
  {
    SwingUtilities.invokeLater(new StatusUpdater(this, options, hitCount));
  }
}
