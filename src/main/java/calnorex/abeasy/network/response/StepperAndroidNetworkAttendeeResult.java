/*
 * Response body with no fields beyond those BaseResult already declares.
 */
package calnorex.abeasy.network.response;

public class StepperAndroidNetworkAttendeeResult extends BaseResult {
}
