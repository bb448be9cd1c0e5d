/*
 * Stand-in for the watsonx Code Assistant Java function provider, an outside sign-in service that
 * cannot be had here: the user is never logged in and the plan never authorized, so the plug-in's
 * access check stays in force.
 */
package com.ibm.ama.dt.wca.stub;

import java.io.IOException;
import java.util.Map;

import com.ibm.ama.dt.extension.IWCAJavaFunctionProvider;

public class SignedOutJavaFunctionProvider implements IWCAJavaFunctionProvider {

	@Override
	public boolean isUserLoggedIn(boolean forceCheckAuthentication) {
		return false;
	}

	@Override
	public boolean isUserPlanAuthorized(boolean forceCheckAuthentication) {
		return false;
	}

	/** No chat can be reached: the message is dropped. */
	@Override
	public void sendToChat(Map<String, Object> chatMessageMap) {
	}

	/** No model can be asked for without signing in. */
	@Override
	public String getLLMID() throws IOException, InterruptedException {
		throw new IOException("Not signed in to watsonx Code Assistant");
	}
}
