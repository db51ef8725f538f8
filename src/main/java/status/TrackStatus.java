/*
 * Has no fields or methods; the constant itself is the stored value.
 */
package status;

/**
 * Status stored with each track's metadata: still being written, or finished.
 */
public enum TrackStatus {
    RECORDING,
    COMPLETED
}
