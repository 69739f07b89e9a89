package com.privavik.pulse2.client.targetcfg.ui.servicehost;

import java.util.Map;

/**
 * Implemented by other plug-ins, which register their implementor as an OSGi service under this
 * interface's name. Each remote service call goes to every implementor that can handle its id.
 */
public interface IRemoteServiceHost {

	boolean canHandle(String serviceID);

	void serviceCalled(String serviceID, Map<String, String> parameters);
}
