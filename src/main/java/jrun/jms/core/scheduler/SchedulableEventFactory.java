/*
 * Maps an integer event type to a new schedulable event. Types 0, 2, 6 and 7 build a plain
 * SchedulableEvent, type 1 builds a BaseLease and type 3 builds a MessageLease. Any other value is
 * logged and rejected with an IllegalEventDefinedException, so a returned event is never null.
 */
package jrun.jms.core.scheduler;

import jrun.jms.core.message.MessageHandle;

import solberel.logger.LoggerService;
import solberel.util.RB;

/** Factory for all relevant SchedulableEvent
 *
 */
public class SchedulableEventFactory {

	/**
	 * Factory Method. Throws an IllegalEventDefinedException if SchedulableEvent of the specified type
	 * is not implemented
	 */
	public static SchedulableEvent createSchedulableEvent(Object obj, int type, long time, SchedulableEventListener listener)
		throws IllegalEventDefinedException {

		SchedulableEvent _event = null;
		switch (type) {
			case 0 : {
				_event = new SchedulableEvent(obj, type, time, listener);
				break;
			}
	
			case 2 : {
				_event = new SchedulableEvent(obj, type, time, listener);
				break;
			} 
			
			case 1 : {
				// The BaseLease constructor throws an IllegalArgumentException when its context or
				// listener ends up null.
				_event = new BaseLease(obj, time, listener);
				break;
			}
			
			case 3 : {
				// Type 3 requires obj to be a MessageHandle, or the cast throws a
				// ClassCastException.
				_event = new MessageLease((MessageHandle)obj, time, listener);
				break;
			} 
			
			case 6 : {
				_event = new SchedulableEvent(obj, type, time, listener);
				break;
			}
			
			case 7 : {
				_event = new SchedulableEvent(obj, type, time, listener);
				break;
			}
	
			default: 
			{
				// The rejected type number is placed into the localized error text.
				final String strMsg = RB.getString(SchedulableEventFactory.class, "jms.core.scheduler.UnsupportedEventType", String.valueOf(type));
				LoggerService.createDefaultLogger().logError(strMsg);
				throw new IllegalEventDefinedException(strMsg);
			}
		}
		return _event;
	}
}
