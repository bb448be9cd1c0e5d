package com.ibm.ama.dt.internal.extension;

import com.ibm.ama.dt.extension.IWCAJavaFunctionProvider;

import java.util.Objects;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

/**
 * Class responsible for obtaining the watsonx Assistant Java function provider.
 */
public class WCAJavaFunctionProviderHandler {
	private final static String WCA_JAVA_FUNC_PROVIDER_EXT_ID = "com.ibm.ama.dt.wca.java.function.provider";
	private final static String WCA_JAVA_PROVIDER_CONFIG_ELEMENT = "wcaJavaProvider";
	private final static String CONFIG_CLASS_ATTRIBUTE = "class";

	private IWCAJavaFunctionProvider wcajFunctionProvider;

	private static final WCAJavaFunctionProviderHandler INSTANCE = new WCAJavaFunctionProviderHandler();

	/**
	 * Gets the singleton instance for this class.
	 *
	 * @return The singleton instance for this class.
	 */
	public static WCAJavaFunctionProviderHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * Gets the watsonx Code Assistant Java function provider.
	 *
	 * @return The watsonx Code Assistant Java function provider.
	 * 
	 * @throws CoreException If the provider could not be created.
	 */
	public IWCAJavaFunctionProvider getWCAJavaFunctionProvider() throws CoreException {
		if (Objects.isNull(wcajFunctionProvider)) {
			wcajFunctionProvider = (IWCAJavaFunctionProvider) readConfig(WCA_JAVA_PROVIDER_CONFIG_ELEMENT);
		}
		return wcajFunctionProvider;
	}

	/*
	 * Read the configuration.
	 *
	 * @param element The XML element to find.
	 * 
	 * @return The configuration corresponding to the element.
	 * 
	 * @throws CoreException If the executable extension could not be created.
	 */
	public Object readConfig(String element) throws CoreException {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IConfigurationElement[] ces = registry.getConfigurationElementsFor(WCA_JAVA_FUNC_PROVIDER_EXT_ID);
		for (IConfigurationElement ce : ces) {
			String name = ce.getName();
			if (name.equals(element)) {
				return ce.createExecutableExtension(CONFIG_CLASS_ATTRIBUTE);
			}
		}
		return null;
	}
}
