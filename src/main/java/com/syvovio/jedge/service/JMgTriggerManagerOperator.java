/*
 * Mix-in that forwards event, action and trigger operations to the trigger service returned by
 * getTriggerService. Each default method falls back to false, or to null for lookups, when that
 * service is null. The shorter overloads use "@" as the wildcard key.
 */
package com.syvovio.jedge.service;

import com.syvovio.qlib.QData;
import com.syvovio.qlib.intf.QIData;

import java.util.List;

public interface JMgTriggerManagerOperator {

	public abstract JMgTriggerService getTriggerService();

	/**
	 * Declares a trigger named after the event, then defines the event with that same name as its
	 * trigger list; both calls share one empty definition.
	 */
	public default boolean DefEvent(String event) {
		JMgTriggerService svc = getTriggerService();
		if (svc != null) {
			QIData def = new QData();
			svc.declareTrigger(event, def);
			svc.defineEvent(event, event, def);
			return true;
		}

		return false;
	}

	/**
	 * Unlike the single-argument form, this declares no trigger; the trigger-list string is passed
	 * through unchanged.
	 */
	public default boolean DefEvent(String event, String trigger_list) {
		JMgTriggerService svc = getTriggerService();
		if (svc != null) {
			QIData def = new QData();
			svc.defineEvent(event, trigger_list, def);
			return true;
		}

		return false;
	}

	public default boolean DefAction(String acKey, JMgActionHandler handler) {
		JMgTriggerService svc = getTriggerService();
		if (svc != null) {
			return svc.defineAction(acKey, handler);
		}

		return false;
	}

	public default boolean DefTrigger(String trigger) {
		JMgTriggerService svc = getTriggerService();
		if (svc != null) {
			QIData def = new QData();
			svc.declareTrigger(trigger, def);
			return true;
		}
		return false;
	}

	public default boolean watchLocalEvent(String event, String key, JMgActionHandler handler) {
		JMgTriggerService svc = getTriggerService();
		if (svc != null) {
			return svc.addLocalWatch(event, key, handler);
		}

		return false;
	}

	public default boolean watchLocalEvent(String event, JMgActionHandler handler) {
		// A service that implements this interface registers on itself, without calling
		// getTriggerService.
		if (this instanceof JMgTriggerService) {
			return ((JMgTriggerService) this).addLocalWatch(event, "@", handler);
		}

		JMgTriggerService svc = getTriggerService();
		if (svc != null) {
			return svc.addLocalWatch(event, "@", handler);
		}

		return false;
	}

	/**
	 * Stores the handler as the action "after_<event>", for example "after_temp" for event "temp";
	 * the unwatching variant uses the "before_" prefix.
	 */
	public default boolean handleEventWatching(String event, JMgActionHandler handler) {
		JMgTriggerService svc = getTriggerService();
		if (svc != null) {
			return svc.defineAction("after_" + event, handler);
		}

		return false;
	}

	public default boolean handleEventUnwatching(String event, JMgActionHandler handler) {
		JMgTriggerService svc = getTriggerService();
		if (svc != null) {
			return svc.defineAction("before_" + event, handler);
		}

		return false;
	}

	public default JMgEvent findEvent(String evKey) {
		JMgTriggerService svc = getTriggerService();
		if (svc != null) {
			return svc.findEvent(evKey);
		}
		return null;
	}

	/**
	 * Returns null rather than an empty list when there is no service.
	 */
	public default List<String> getEventKeys() {
		JMgTriggerService svc = getTriggerService();
		if (svc != null) {
			return svc.getEventKeys();
		}
		return null;
	}

	public default boolean trigEvent(String trKey, String keyVal, QIData param) {
		JMgTriggerService svc = getTriggerService();
		if (svc != null) {
			return svc.trigEvent(trKey, keyVal, param);
		}

		return false;
	}

	public default boolean trigEvent(String trKey, String keyVal) {
		JMgTriggerService svc = getTriggerService();
		if (svc != null) {
			return svc.trigEvent(trKey, keyVal);
		}

		return false;
	}

	/**
	 * Passes the wildcard key "@" to the two-argument service call instead of a null key.
	 */
	public default boolean trigEvent(String trKey) {
		JMgTriggerService svc = getTriggerService();
		if (svc != null) {
			return svc.trigEvent(trKey, "@");
		}

		return false;
	}

	/**
	 * Differs from the (trKey, keyVal) overload only in the second parameter's type, so a call
	 * with a literal null second argument does not compile because it is ambiguous.
	 */
	public default boolean trigEvent(String trKey, QIData param) {
		JMgTriggerService svc = getTriggerService();
		if (svc != null) {
			return svc.trigEvent(trKey, param);
		}

		return false;
	}
}
