/*
 * Serializable message fields that QueueDialogFragment carries through its arguments Bundle and
 * displays.
 */
package com.pridatra.catchtoy.bean;

import java.io.Serializable;

public class QueueOkInfo implements Serializable {
    public String action;
    public String roomName;
    public String message;
}
