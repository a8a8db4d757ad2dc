package com.xk72.charles.gui.find;

import java.util.List;

/**
 * Receives the results of one search as its producer finds them.
 */
interface SearchListener
{
  void start(FindOptions options);

  void cancel();

  boolean isFinished();

  void expectBatch();

  void addHits(List<ModelNodeHit> hits);

  void finishProducing();
}
