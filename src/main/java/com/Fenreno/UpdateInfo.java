/*
 * A plain holder for the update details that the dialog view shows.
 */
package com.Fenreno;

class UpdateInfo {
    String title;
    String version;
    boolean required;
    String message;
    String[] lines;
    String detail;
    String caption;
    boolean updateAvailable;
}
