/*
 * Runnable that refreshes one view binding when run; the owner is stored but not read by run.
 */
package com.apptimize;

class NodeTask implements Runnable {

  final ViewBinding node;
  final ViewAttachCallback owner;

  NodeTask(ViewAttachCallback owner, ViewBinding node) {
    this.owner = owner;
    this.node = node;
  }

  @Override
  public void run() {
    node.refresh();
  }
}
