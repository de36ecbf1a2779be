package com.apptimize;

class AdapterViewUpdater implements Runnable {
  final AdapterViewWatcher owner;
  final AdapterBinding adapterViewNode;

  AdapterViewUpdater(AdapterViewWatcher owner, AdapterBinding adapterViewNode) {
    this.owner = owner;
    this.adapterViewNode = adapterViewNode;
  }

  @Override
  public void run() {
    adapterViewNode.refresh();
  }
}
