package app.ble;

/**
 * Queued BLE characteristic write request.
 */
public record WriteRequest(byte[] data, String characteristicUuid) {}
