/*
 * Stand-in for the chat view of the code assistant's sign-in service, which cannot be had here: a
 * plain view under the id the plug-in's views open (com.ibm.wca.core.views.ChatView). It shows the
 * messages the stand-in provider's sendToChat received, each prompt's description and text.
 */
package com.ibm.ama.dt.wca.stub;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

import com.ibm.ama.dt.extension.IWCAJavaFunctionProvider;

public class ChatView extends ViewPart {

	public static final String ID = "com.ibm.wca.core.views.ChatView";

	private Text messages;

	@Override
	public void createPartControl(Composite parent) {
		messages = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		messages.setText("Not signed in: the messages sent to the chat are shown here.\n\n");
		SignedOutJavaFunctionProvider.RECEIVED.forEach(this::show);
	}

	void show(Map<String, Object> chatMessageMap) {
		messages.append(chatMessageMap.get(IWCAJavaFunctionProvider.CHAT_MSG_DESC_KEY) + "\n"
				+ chatMessageMap.get(IWCAJavaFunctionProvider.CHAT_MSG_ATTR_KEY) + "\n\n");
	}

	@Override
	public void setFocus() {
		messages.setFocus();
	}
}
