/*
 * Runnable that refreshes one adapter binding when run; the owning tracker is stored but not read
 * by run.
 */
package com.apptimize;

class AdapterViewUpdater implements Runnable {
  final ViewEventTracker owner;
  final AdapterBinding adapterViewNode;

  AdapterViewUpdater(ViewEventTracker owner, AdapterBinding adapterViewNode) {
    this.owner = owner;
    this.adapterViewNode = adapterViewNode;
  }

  @Override
  public void run() {
    adapterViewNode.refresh();
  }
}
