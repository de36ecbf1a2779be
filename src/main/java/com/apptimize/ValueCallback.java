/*
 * Callback that receives an untyped value together with an integer priority.
 */
package com.apptimize;

public interface ValueCallback {
  void accept(Object value, int priority);
}
