package com.apptimize;

import java.util.Date;

/**
 * What the app may know about an experiment this device is enrolled in.
 */
public class ApptimizeTestInfo {
    private final String testName;
    private final String label;
    private final String enrolledVariantName;
    private final Long testId;
    private final Date startDate;
    private final Date enrolledDate;
    private final boolean participated;

    ApptimizeTestInfo(String testName, String label, String enrolledVariantName, Long testId,
                      Date startDate, Date enrolledDate, boolean participated) {
        this.testName = testName;
        this.label = label;
        this.enrolledVariantName = enrolledVariantName;
        this.testId = testId;
        this.startDate = startDate;
        this.enrolledDate = enrolledDate;
        this.participated = participated;
    }

    public String getTestName() {
        return testName;
    }

    public String getEnrolledVariantName() {
        return enrolledVariantName;
    }

    /** True once the app ran code of this experiment (a test, a variable or a flag) on this device. */
    public boolean userHasParticipated() {
        return participated;
    }

    @Override
    public String toString() {
        return testName + " (" + testId + ", " + label + "): " + enrolledVariantName + ", started " + startDate
                + ", enrolled " + enrolledDate + ", participated " + participated;
    }
}
