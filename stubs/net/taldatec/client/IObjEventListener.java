/* Stand-in for the outside IObjEventListener: receives the events of a session. */
package net.taldatec.client;

public interface IObjEventListener {
	void processObjEvent(ObjEvent e);

	boolean hasInterestIn(ObjEvent e);
}
