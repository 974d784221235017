/*
 * Result codes that LaunchURL and PrewarmURL return; Value gives each constant's fixed integer,
 * with 0 for SUCCESS.
 */
package com.evrivel.mobile.eossdk;

enum LaunchUrlResult
{
    SUCCESS(0),
    INVALID_URL(1),
    RESOLVE_ACTIVITY_EXCEPTION(2),
    ACTIVITY_NOT_FOUND_EXCEPTION(3),
    CUSTOM_TAB_EXCEPTION(4),
    PREWARM_EXCEPTION(5),
    GENERIC_EXCEPTION(6);

    private final int _value;
    public int Value() {
        return _value;
    }

    private LaunchUrlResult(int value) {
        _value = value;
    }
}
