/*
 * Checks that ProcessBuilderInvoker.run runs a shell command in the given folder, even one whose
 * name holds a space, and returns the command's exit code.
 */
package com.ibm.ta.jam.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessBuilderInvokerTest {

	@TempDir
	Path dir;

	@Test
	void commandRunsInTheGivenFolderAndItsUnreadOutputDoesNotBlockIt() throws Exception {
		Path folder = Files.createDirectories(dir.resolve("my app"));
		assertEquals(0, ProcessBuilderInvoker.run(folder, "touch ran", false));
		assertTrue(Files.exists(folder.resolve("ran")));
		// About 1 MB is written to stdout and then to stderr without anything reading them, which
		// is far more than a pipe buffer usually holds. The preemptive 20 second limit turns a
		// resulting hang into a test failure.
		assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(20),
				() -> ProcessBuilderInvoker.run(folder, "head -c 1000000 /dev/zero; head -c 1000000 /dev/zero >&2", false)));
	}
}
