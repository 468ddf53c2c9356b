/*
 * Appends move strings in order; add is synchronized for concurrent callers.
 */
package valrolia.server;

import java.util.LinkedList;

public class GameLog {
	LinkedList<String> moves = new LinkedList<String>();
	
	public synchronized void add(String move){
		moves.addLast(move);
	}
	
	
}
