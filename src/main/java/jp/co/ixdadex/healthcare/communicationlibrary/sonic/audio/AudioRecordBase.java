/*
 * Abstract base class for audio recorders; it declares no members.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.sonic.audio;

public abstract class AudioRecordBase {
}
