/*
 * Declares native operations, such as toasts, dialogs, variable and metadata access, routing and
 * device or user identifiers, for an implementing class to provide.
 */
package com.alteren.osmobile.kernel;

import java.util.Map;

import org.liquidplayer.javascript.JSValue;

public interface NativeInteractions {
	void showToast(String message);
	void showDialog(String title, String message);
	void forceSynchronize();
	String getMetadata(String key);
	String getVarValue(String varName);
	void setVarValue(String varName, String value);
	void setMetadata(String key, String value);
	void goToRoute(String route);
	void createValues(Map<String, JSValue> jsValues);
	long retrievePhoneId();
	Long retrieveUserId();
	String retrieveCurrentModelName();
	String retrieveCurrentStep();
	String retrieveVersion();
	String getInstallationId();
}
