package com.apptimize;

/**
 * The marker left when the clock went back: the span of event times from the last event up to the new clock time.
 */
class TimeRangeBuilder extends MessageBuilder<TimeRangeBuilder, BuildFlags> {
    private TimeRangeBuilder() {
        super(9, "timeRange");
    }

    static TimeRangeBuilder create() {
        return new TimeRangeBuilder();
    }

    TimeRangeBuilder setStart(long start) {
        return put("start", start);
    }

    TimeRangeBuilder setEnd(long end) {
        return put("end", end);
    }

    @Override
    protected TimeRangeBuilder self() {
        return this;
    }
}
