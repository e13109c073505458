/*
 * Why events were dropped; the stored reason code is the ordinal (0 REASON_UNKNOWN to 6
 * SERVER_ERROR).
 */
package metrics;

public enum DropReason {
    REASON_UNKNOWN,
    MESSAGE_TOO_OLD,
    CACHE_FULL,
    PAYLOAD_TOO_BIG,
    MAX_RETRIES_REACHED,
    INVALID_PAYLOD,
    SERVER_ERROR
}
