/*
 * Blocks the running thread until the shared meta-data latch opens or a timeout passes, holding
 * Apptimize.lock the whole time. The wait happens only when the dispatcher reports a service
 * process; the timeout comes from the options, and a null timeout skips waiting. Afterwards the
 * latch count shows whether the data arrived, and if not, the warning carries the message of the
 * refresh reason given at construction.
 */
package com.apptimize;

import java.util.concurrent.TimeUnit;

/**
 * Waits, up to the configured timeout, until the meta data has been fetched.
 */
final class MetaDataWaitTask implements java.lang.Runnable
{
    /**
     * Upper bound in milliseconds for the wait.
     */
    private static final long MAX_META_DATA_WAIT = 5000L;

    final ApptimizeOptions options;
    final RefreshReason reason;
    
    private static final String[] messages = {
            decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode("")
    };

    MetaDataWaitTask(ApptimizeOptions options, RefreshReason reason) {
        this.options = options;
        this.reason = reason;
    }

    @Override
    public void run() {
        int flag = Apptimize.flowFlag;

        // The lock stays held through the await below, so other code synchronizing on it waits up
        // to the full timeout as well.
        synchronized (Apptimize.lock) {
            if (Apptimize.core.getDispatcher().isServiceProcess()) {
                try {
                    Long timeout = options.getUpdateMetaDataTimeout();

                    // If there is no timeout, then we don't wait.
                    if (timeout == null)
                    {
                        Log2.logDebug(Apptimize.logTag, messages[5]);
                    }
                    else
                    {
                        // Make sure the user isn't doing something inadvisable
                        if (timeout <= 0 || timeout > MAX_META_DATA_WAIT)
                        {
                            Log2.forceInfo(Apptimize.logTag
                                    , new StringBuilder()
                                    .append(messages[7]).append(timeout)
                                    .append(messages[2]).append(MAX_META_DATA_WAIT).append("").toString());
                            timeout = MAX_META_DATA_WAIT;
                        }

                        Log2.logDebug(Apptimize.logTag, messages[3] + timeout + messages[1] + System.currentTimeMillis());
                        // Returns when the latch reaches zero or the timeout expires; the result
                        // is ignored, so the count is checked again below.
                        Apptimize.metaDataLatch.await(timeout, TimeUnit.MILLISECONDS);
                        Log2.logDebug(Apptimize.logTag, messages[0] + System.currentTimeMillis());
                        if (flag != 0) Log2.logDebug(Apptimize.logTag, messages[5]);
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt status cleared by catching the exception, so code
                    // further up still sees it.
                    java.lang.Thread.currentThread().interrupt();
                    Log2.forceWarning(Apptimize.logTag, messages[4], e);
                }

                // A zero count means the meta data arrived in time, so no warning is logged.
                if (Apptimize.metaDataLatch.getCount() <= 0) {
                    return;
                }
                Log2.forceWarning(Apptimize.logTag, reason.getMessage());
                if (flag == 0) {
                    return;
                }
            }

            // In a non-service process nothing waited; this only notes, at verbose level, a
            // configured timeout whose latch is still open.
            if (options.getUpdateMetaDataTimeout() != null && Apptimize.metaDataLatch.getCount() > 0) {
                Log2.forceVerbose(Apptimize.logTag, messages[6]);
            }
        }
    }

    // Reverses the XOR applied to the string constants of this class.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 127;
                    break;
                case 2:
                    key = 97;
                    break;
                case 3:
                    key = 23;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars).intern();
    }
}
