// Stand-in for org.webrtc.audio.AudioDeviceModule (WebRTC): the audio device a factory is built with.
package org.webrtc.audio;

public interface AudioDeviceModule {
}
