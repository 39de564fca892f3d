/*
 * Response to posting a device record; it adds nothing to BaseResult.
 */
package calnorex.abeasy.network.response;

public class RecordDeviceInfoResult extends BaseResult {
}
