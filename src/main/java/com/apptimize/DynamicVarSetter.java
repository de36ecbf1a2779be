/*
 * Runnable that records an override value for one dynamic variable in Apptimize's shared override
 * map, holding Apptimize.lock for the whole step.
 */
package com.apptimize;

final class DynamicVarSetter implements Runnable {

  private static final String logText;

  static {
    // Strings are stored XOR-encoded and decoded once at class load.
    char[] chars = "".toCharArray();
    int[] key = {48, 56, 83, 101, 9};
    for (int i = 0; i < chars.length; i++) {
      chars[i] = (char) (chars[i] ^ key[i % 5]);
    }
    logText = new String(chars).intern();
  }

  final ApptimizeVar dynVar;
  final Object value;

  DynamicVarSetter(ApptimizeVar dynVar, Object value) {
    this.dynVar = dynVar;
    this.value = value;
  }

  @Override
  public void run() {
    synchronized (Apptimize.lock) {
      // If a kill switch exists and its log call returns true, the override is skipped; otherwise
      // the value is put under this variable's key.
      if (Apptimize.killSwitch != null &&
          Apptimize.killSwitch.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, logText)) {
        return;
      }
      Apptimize.overrideValues.put(dynVar, value);
    }

  }

}
