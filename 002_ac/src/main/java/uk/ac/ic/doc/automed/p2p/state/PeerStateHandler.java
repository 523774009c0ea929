package uk.ac.ic.doc.automed.p2p.state;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tracks one peer's state and tells listeners after each accepted change. Allowed moves are INIT
 * to STAND_ALONE, STAND_ALONE to JOINED_LOCAL, REGISTER_GLOBAL to JOINED_LOCAL or JOINED_GLOBAL,
 * and JOINED_GLOBAL to JOINED_LOCAL or STAND_ALONE.
 */
public class PeerStateHandler
{
	// At the moment we just use integer constants
	
	public static final int STATE_INIT = 0;
		public static final int STATE_STAND_ALONE = 1;
			public static final int STATE_JOINED_LOCAL = 5;
				public static final int STATE_REGISTER_GLOBAL = 6; // Keep in mind it may go back into a joined, however it shouldn't go to stand alone
			public static final int STATE_JOINED_GLOBAL = 10;
	
	// Record the current peer state
	private int _currentState;
	
	// A list of listeners who will get a callback when the state of the peer changes
	private List _stateListeners = new ArrayList();
	
	public PeerStateHandler()
	{
		_currentState = STATE_INIT;
	}
	
	public void addListener(StateChangedListener scl)
	{
		// A listener added twice is called twice on each change.
		_stateListeners.add(scl);
	}
	
	/**
	 * Change the state and throw an exception if it is an invalid transition
	 */
	public synchronized void changePeerState(int newState) throws StateChangedException
	{
		// A rejected move throws before any assignment, so the state stays as it was and no
		// listener is called. From JOINED_LOCAL any int is accepted. If that int is outside the
		// constants, every later change lands in the default case and throws.
		switch(_currentState)
		{
			// Transitions from init
			case STATE_INIT:
				if(newState != STATE_STAND_ALONE) {
					throw new StateChangedException("Invalid peer state transition from " +
							_currentState + " to " + newState);
				}
				// The state is assigned before notifying, so listeners see the new state both in
				// the argument and through getPeerState.
				_currentState = newState;
				this.notifyListeners();
			break;
				// Transitions from standalone
				case STATE_STAND_ALONE:
					if(newState != STATE_JOINED_LOCAL) {
						throw new StateChangedException("Invalid peer state transition from " +
							_currentState + " to " + newState);
					}
					_currentState = newState;
					this.notifyListeners();
				break;
					// Transitions from joined_local
					case STATE_JOINED_LOCAL:
						// From joined local we can transition to a registered or still local
						// and standalone if we leave the local cluster
						_currentState = newState;
						this.notifyListeners();
					break;
						// Transition from register global
						case STATE_REGISTER_GLOBAL:
							if((newState != STATE_JOINED_LOCAL) && (newState != STATE_JOINED_GLOBAL)) {
								throw new StateChangedException("Invalid peer state transition from " +
									_currentState + " to " + newState);
							}
							_currentState = newState;
							this.notifyListeners();
					
						break;
							// Transition from joined_global
							case STATE_JOINED_GLOBAL:
								// From joined global we can transition back to joined local or to stand alone
								if((newState != STATE_JOINED_LOCAL) && (newState != STATE_STAND_ALONE)) {
									throw new StateChangedException("Invalid peer state transition from " +
										_currentState + " to " + newState);
								}
								_currentState = newState;
								this.notifyListeners();
							break;
							
								default:
									throw new StateChangedException("Invalid peer state transition from " +
										_currentState + " to " + newState);
		}
		
	}
	
	/**
	 * Notify listeners
	 */
	private void notifyListeners()
	{
		for(Iterator iter = _stateListeners.iterator(); iter.hasNext();) {
			StateChangedListener listener = (StateChangedListener)iter.next();
			// Runs inside the synchronized changePeerState, in the order the listeners were added.
			// An exception from a listener escapes after the state has already changed.
			listener.performStateAction(_currentState);
		}
		
	}
	
	public int getPeerState(){ return _currentState; }
}
