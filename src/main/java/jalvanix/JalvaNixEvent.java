package jalvanix;

/**
 * Handed to a listener's jalvaNixEvent(JalvaNixEvent): the window that sent it and what happened
 * ("startRecording", "stopRecording", "start", "stop", "startRender" or "stopRender").
 */
public class JalvaNixEvent {

	public final JalvaNix jalvaNix;
	public final String type;

	public JalvaNixEvent(JalvaNix jalvaNix, String type) {
		this.jalvaNix = jalvaNix;
		this.type = type;
	}
}
