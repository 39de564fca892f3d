/*
 * Response to a password reset; it carries only BaseResult's own fields.
 */
package calnorex.abeasy.network.response;

public class ResetPasswordResult extends BaseResult {
}
