/* Stand-in for the outside ObjEvent. Types: 2 the server went down, 4 the session is ready, 6 news. */
package net.taldatec.client;

public class ObjEvent {
	private int type;

	public ObjEvent(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
