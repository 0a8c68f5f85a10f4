/* Stand-in for the outside ILog: the caller hands one in. */
package net.taldatec.logging;

public interface ILog {
	void log(String context, Exception e);
}
