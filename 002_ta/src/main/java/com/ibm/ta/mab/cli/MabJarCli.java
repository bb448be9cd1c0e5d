/*
 * Command-line entry point that takes an application name, a scan directory and an output
 * location, builds a bundler from the scan files and generates the bundle. With fewer than three
 * arguments, the resulting index exception is caught and logged like any other failure.
 */
package com.ibm.ta.mab.cli;

import com.ibm.ta.mab.MigrationArtifactBundler;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.tinylog.Logger;

public class MabJarCli {

	public static void main(String[] args) {
		
		System.out.println("******* MAB *******");

		Logger.info("Pass 3 args: appName, location of scan, location of output");

		try {
			String appName = args[0];
			Path locationOfScan = Paths.get(args[1]);
			String migrationBundleOutputLoc = args[2];

			MigrationArtifactBundler mab = new MigrationArtifactBundler(appName, locationOfScan, migrationBundleOutputLoc);
			mab.generateBundle(appName);
		} catch (Exception e) {
			Logger.error("Failed to generate migration artifacts: " + e);
			Logger.error(e);
		}
	}
}
