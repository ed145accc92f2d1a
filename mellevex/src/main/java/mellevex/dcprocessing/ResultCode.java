package mellevex.dcprocessing;

/**
 * Outcome of sending one object.
 */
public enum ResultCode {
    SEND_OK,
    SEND_OK_APPLY,
    SEND_OK_SOPLIST,
    SEND_BROKEN,
    SEND_FAILED,
    SEND_ERROR,
    SEND_NODEVICE,
    SEND_SOCKET;

    /** True for the SEND_OK codes. */
    public boolean isGood() {
        return this == SEND_OK || this == SEND_OK_APPLY || this == SEND_OK_SOPLIST;
    }
}
