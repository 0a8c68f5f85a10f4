/*
 * Declares an empty public class with no fields or methods.
 */
package net.quatadex.repl.slave;

public class Replicator {

}
