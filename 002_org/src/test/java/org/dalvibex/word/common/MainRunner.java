package org.dalvibex.word.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main class as a user does, in a new JVM whose working directory is the given folder, so
 * the fixed Windows-style paths of the mains name files there.
 */
public final class MainRunner {

	private MainRunner() {
	}

	/** Runs main with the test classpath; returns stdout and stderr. */
	public static String run(Path workDir, Class<?> main) throws IOException, InterruptedException {
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), main.getName())
				.directory(workDir.toFile()).redirectErrorStream(true).start();
		process.getOutputStream().close();
		byte[] out = process.getInputStream().readAllBytes();
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new IllegalStateException(main.getName() + " did not end");
		}
		return new String(out, StandardCharsets.UTF_8);
	}
}
