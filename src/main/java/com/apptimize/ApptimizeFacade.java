/*
 * Exposes one public static call that hands initialization to Apptimize.
 */
package com.apptimize;

/**
* Forces Apptimize initialization.
*/
public class ApptimizeFacade {
  public static void initialize() {
    Apptimize.ensureInitialized();
  }

}
