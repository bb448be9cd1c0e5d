/*
 * Stand-in for the watsonx Code Assistant Java function provider, an outside sign-in service that
 * cannot be had here: the user is never logged in and the plan never authorized, so the plug-in's
 * access check stays in force. What is sent to the chat is shown in the chat view (ChatView).
 */
package com.ibm.ama.dt.wca.stub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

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

	/** The messages sendToChat received, which the chat view shows. */
	static final List<Map<String, Object>> RECEIVED = new ArrayList<Map<String, Object>>();

	/** The message is kept for the chat view, and shown there when the view is open. */
	@Override
	public void sendToChat(Map<String, Object> chatMessageMap) {
		RECEIVED.add(chatMessageMap);
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IViewPart view = window == null ? null : window.getActivePage().findView(ChatView.ID);
		if (view instanceof ChatView) {
			((ChatView) view).show(chatMessageMap);
		}
	}

	/** No model can be asked for without signing in. */
	@Override
	public String getLLMID() throws IOException, InterruptedException {
		throw new IOException("Not signed in to watsonx Code Assistant");
	}
}
