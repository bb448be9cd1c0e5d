/*
 * Stand-in for the binary scanner's ReportInputData, which cannot be had: only the enums and
 * members the tool calls, written from its callers.
 */
package com.ibm.ws.report.binary;

import java.util.EnumSet;

public class ReportInputData {

	public enum JavaVersion {
		JAVA_8(8), JAVA_11(11), JAVA_17(17), JAVA_21(21);

		private final int versionNumber;

		JavaVersion(int versionNumber) {
			this.versionNumber = versionNumber;
		}

		public int getVersionNumber() {
			return versionNumber;
		}
	}

	public enum AppServer {
		LIBERTY(EnumSet.allOf(JavaVersion.class));

		private final EnumSet<JavaVersion> supportedTargetJavaVersions;

		AppServer(EnumSet<JavaVersion> supportedTargetJavaVersions) {
			this.supportedTargetJavaVersions = supportedTargetJavaVersions;
		}

		public EnumSet<JavaVersion> getSupportedTargetJavaVersions() {
			return EnumSet.copyOf(supportedTargetJavaVersions);
		}
	}
}
