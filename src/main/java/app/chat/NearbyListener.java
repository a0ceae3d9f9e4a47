/*
 * Empty interface with no members declared.
 */
package app.chat;

public interface NearbyListener {

}
