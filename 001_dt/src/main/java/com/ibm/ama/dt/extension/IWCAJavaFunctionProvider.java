package com.ibm.ama.dt.extension;

import java.io.IOException;
import java.util.Map;

/**
 * This interface defines methods that the provider of the watsonx Assistant Java function must implement for WCA tools. These methods are shared between the
 * Dev Tools, the WCA tool, and WCA Java function provider.
 */
public interface IWCAJavaFunctionProvider {
	// Keys used in the map that contains the data passed to the function provider's sendToChat method.
	public final static String CHAT_MSG_DESC_KEY = "com.ibm.ama.dt.chat.prompt.description";
	public final static String CHAT_MSG_ATTR_KEY = "com.ibm.ama.dt.chat.attr.prompt";
	public final static String CHAT_MSG_ATTR_INTENT_KEY = "com.ibm.ama.dt.chat.attr.intent";
	public final static String CHAT_MSG_META_ACTION_KEY = "com.ibm.ama.dt.chat.meta.action";

	/**
	 * Determines if the user is logged into watsonx Code Assistant.
	 *
	 * @param forceCheckAuthentication When set to true, the authentication is checked again.
	 *
	 * @return True if the user is logged in. False if the user is not logged in.
	 */
	boolean isUserLoggedIn(boolean forceCheckAuthentication);

	/**
	 * Determines if the user's plan is authorized to use watsonx Code Assistant functions.
	 *
	 * @param forceCheckAuthentication When set to true, the authentication is checked again.
	 *
	 * @return true if the user plan is authorized to use watsonx Code Assistant. False if the user plan is not authorized.
	 */
	boolean isUserPlanAuthorized(boolean forceCheckAuthentication);

	/**
	 * Sends the specified information to the chat.
	 *
	 * @param chatMessageMap The information to send to the chat.
	 */
	void sendToChat(Map<String, Object> chatMessageMap);

	/**
	 * Gets the LLM Model ID.
	 *
	 * @return The model ID.
	 *
	 * @throws IOException          An exception was thrown while getting the model ID.
	 * @throws InterruptedException An exception was thrown while getting the model ID.
	 */
	String getLLMID() throws IOException, InterruptedException;

}
