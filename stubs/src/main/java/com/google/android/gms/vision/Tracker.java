/*
 * Stand-in for Google's tracker (com.google.android.gms.vision), which no registry serves. The
 * app's trackers ignore every update, so it has no members.
 */
package com.google.android.gms.vision;

public class Tracker<T> {
}
