/*
 * Trigger definition holding conditions and the events it fires. trig checks every condition
 * against the payload. Only if all match does it pass the key and payload to each attached event,
 * under the event-list lock.
 */
package com.syvovio.jedge.service;

import com.syvovio.qlib.QData;
import com.syvovio.qlib.intf.QIData;

import java.util.ArrayList;
import java.util.List;

/**
 * mgbus模块中系统触发器的基础实现
 */
public class JMgTrigger extends QData {
	public JMgTrigger(QIData def) {
		super(def);
	}

	public void appendEvent(JMgEvent e){
		synchronized (mEvents) {
			mEvents.add(e);
		}
	}

	public boolean trig(String keyVal,QIData param){

		for(JMgCondition cond:mgConditions){
			// A null condition counts as a mismatch and returns false without firing; with no
			// conditions at all, the trigger always fires.
			if( cond == null || !cond.isMatched(param))
				return false;
		}

		synchronized (mEvents) {
			for (JMgEvent e : mEvents) {
				if (e != null)
					e.onEvent(keyVal, param);
			}
		}

		return true;
	}

	public interface JMgCondition{
		/**
		 * 判断系统中触发器的条件是否匹配
		 * @param param
		 * @return true：条件匹配；false：条件不匹配
		 */
		public abstract boolean isMatched(QIData param);
	}


	protected final List<JMgCondition> mgConditions = new ArrayList<>();
	protected final List<JMgEvent> mEvents = new ArrayList<>();
}
