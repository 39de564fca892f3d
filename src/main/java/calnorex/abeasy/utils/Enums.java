/*
 * Enumerations shared across the app; AlertType picks an alert text in Common, and ActionType
 * declares no values.
 */
package calnorex.abeasy.utils;

public class Enums {
    public enum ActionType {
    }

    public enum AlertType {
        RemoteServerError
    }
}
