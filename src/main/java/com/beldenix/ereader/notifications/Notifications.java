/*
 * A plain list of Notification records with no members of its own.
 */
package com.beldenix.ereader.notifications;

import java.util.ArrayList;

public class Notifications extends ArrayList<Notification> {
}
