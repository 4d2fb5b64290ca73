package org.dalvibex.word.tagging;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main class as a user does, in a new JVM whose working directory is the given folder, so
 * the fixed Windows-style paths of the mains name folders there.
 */
public final class JobRunner {

	private JobRunner() {
	}

	/** Runs main with the test classpath and the given JVM options; returns stdout and stderr. */
	public static String run(Path workDir, Class<?> main, String... jvmOptions) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<>();
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		cmd.addAll(Arrays.asList(jvmOptions));
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(main.getName());
		Process process = new ProcessBuilder(cmd).directory(workDir.toFile()).redirectErrorStream(true).start();
		process.getOutputStream().close();
		byte[] out = process.getInputStream().readAllBytes();
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new IllegalStateException(main.getName() + " did not end");
		}
		return new String(out, StandardCharsets.UTF_8);
	}
}
