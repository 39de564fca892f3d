/*
 * Response to quitting an event; it adds no fields to BaseResult.
 */
package calnorex.abeasy.network.response;

public class QuitEventResult extends BaseResult {
}
