/*
 * Enum constants serialize by name, so renaming one changes what receivers get.
 */
package tracking;

/**
 * Recording state of the GPS service, sent to the screens as a serializable extra.
 */
public enum TrackingState {
    IDLE,
    RECORDING,
    PAUSED
}
