/*
 * Runnable that calls onExperimentsProcessed on every listener in the outer object's
 * processedListeners, in that collection's iteration order.
 */
package com.apptimize;

class ExperimentsProcessedNotifier implements Runnable {
  final ExperimentsProcessedDispatcher owner;

  ExperimentsProcessedNotifier(ExperimentsProcessedDispatcher owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    for (final Apptimize.OnExperimentsProcessedListener l : owner.outer.processedListeners) {
      l.onExperimentsProcessed();
    }
  }
}
