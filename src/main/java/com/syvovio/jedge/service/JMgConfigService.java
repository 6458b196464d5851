/*
 * Built-in service that answers ping, lists the module's registered services, and checks function
 * names against a registry. prepareMgbusHandlers binds ping by name, while qs and checkFunction
 * are exposed through the MgbusApi annotation. registerFunction and checkFunction share one static
 * map guarded by its own monitor, so a name registered through any instance is visible to every
 * instance.
 */
package com.syvovio.jedge.service;

import com.syvovio.jedge.JMgbusModual;
import com.syvovio.jedge.JMgbusService;
import com.syvovio.jedge.JMgbusUtil;
import com.syvovio.jedge.MgbusApi;
import com.syvovio.qlib.QData;
import com.syvovio.qlib.QDataList;
import com.syvovio.qlib.intf.QIData;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class JMgConfigService extends JMgbusService {

	public JMgConfigService(JMgbusModual holder) {
		super(holder);
		auto_remove_call_info= false;
	}
	@Override
	protected void prepareMgbusHandlers() {
		bindHandler("ping", this::ping);
	}

	protected QIData ping(QIData req) {
		String src = JMgbusUtil.GetMgModSource(req);
		// Returns status 200 with text naming the caller's source, the SDK version and this
		// module; Locale.CHINA only sets the formatting rules.
		return JMgbusUtil.MgbusResult(200, String.format(Locale.CHINA, "Ping return ok from %s [mgbus version (JAVA SDK) :%s] (from module %s)", src, JMgbusUtil.JEDGE_MGBUS_VER, this.module.getName() ));
	}

	/**
	 * 通过qs获取系统中所注册的services
	 */
	@MgbusApi()
	public QIData qs(QIData eMsg) {
		String[] services = module.getServiceList();
		QDataList dl = new QDataList();
		for (String s : services) {
			dl.asJsonArray().add(s);
		}
		// Each service name becomes one JSON array element, and the array is attached under
		// "param" next to a 200 "ok" result.
		return new QData(JMgbusUtil.RequestResult(200, "ok")).put("param", dl.asJson());
	}

	/**
	 * Static, so it is shared by all instances; the values are always true and only the presence
	 * of a key matters.
	 */
	private static final Map<String, Boolean> FuncMap = new HashMap<>();

	/**
	 * 通过checkFunction检查系统中是否注册了指定名字的function
	 */
	@MgbusApi()
	public QIData checkFunction(QData eMsg) {
		String checkTarget = eMsg.getString("func");
		QIData data;
		synchronized (FuncMap){
			// Looked up under the map lock; a name that was never registered yields 401 "no func".
			data = FuncMap.containsKey(checkTarget) ? JMgbusUtil.MgbusResult(200,"ok"):JMgbusUtil.MgbusResult(401,"no func");
		}
		return data;
	}
	/**
	 * 通过registerFunction注册functions名字到系统中
	 */
	@Override
	public void registerFunction(String func) {
		synchronized (FuncMap) {
			// Registering the same name again just overwrites the entry.
			FuncMap.put(func, true);
		}
	}
}
