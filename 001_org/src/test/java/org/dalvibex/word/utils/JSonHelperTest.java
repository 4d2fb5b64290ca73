/*
 * Checks JSonHelper's writing and reading. fromObject leaves out the empty text and the empty
 * list, while fromObjectAlways writes every field. readValue and fastParse read JSON into Bean,
 * and broken input gives null. Broken input read by readValue is also kept as a file under the
 * temp folder.
 */
package org.dalvibex.word.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import org.dalvibex.word.tagging.JobRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** JSonHelper writes and reads JSON with fastjson and Jackson. */
class JSonHelperTest {

	@TempDir
	Path dir;

	/**
	 * The defaults are an empty string, an empty list and n = 3, so a bare Bean has null, empty
	 * and set values side by side.
	 */
	public static class Bean {
		public String name;
		public String empty = "";
		public Date day;
		public List<String> list = new ArrayList<>();
		public int n = 3;
	}

	@Test
	void mainWritesDecimals() throws Exception {
		String[] lines = JobRunner.run(dir, JSonHelper.class).split("\\R");
		// Numbers keep their scale: v3 keeps its two zeros, while v1 and v2 stay whole.
		assertEquals("{\"v1\":12,\"v2\":12345678912345,\"v3\":12345678912345.00}", lines[0]);
		assertEquals("12.00", lines[3]);
	}

	@Test
	void jacksonLeavesOutEmptyValuesAndWritesDays() throws Exception {
		Bean bean = new Bean();
		bean.name = "x";
		bean.day = new SimpleDateFormat("yyyy-MM-dd").parse("2018-02-11");
		// The day is written as yyyy-MM-dd text.
		assertEquals("{\"name\":\"x\",\"day\":\"2018-02-11\",\"n\":3}", JSonHelper.fromObject(bean));
		assertEquals("{\"name\":null,\"empty\":\"\",\"day\":null,\"list\":[],\"n\":3}", JSonHelper.fromObjectAlways(new Bean()));

		// The unknown field is skipped instead of failing the read.
		Bean read = JSonHelper.readValue("{\"name\":\"y\",\"unknown\":1,\"n\":5}", Bean.class);
		assertEquals("y", read.name);
		assertEquals(5, read.n);
		Bean fast = JSonHelper.fastParse("{\"name\":\"z\",\"n\":6}", Bean.class);
		assertEquals("z6", fast.name + fast.n);
	}

	@Test
	void badJsonIsKeptInTheTempFolder() throws Exception {
		String tmp = System.getProperty("java.io.tmpdir");
		// tmpdir points at the test folder so the bad JSON lands there. It is restored in finally
		// for later tests.
		System.setProperty("java.io.tmpdir", dir.toString());
		try {
			assertNull(JSonHelper.readValue("{bad", Bean.class));
		} finally {
			System.setProperty("java.io.tmpdir", tmp);
		}
		// The saved file under eson holds exactly the text that failed.
		try (Stream<Path> saved = Files.list(dir.resolve("eson"))) {
			assertEquals("{bad", Files.readString(saved.findFirst().get(), StandardCharsets.UTF_8));
		}
		// parseWithJackson also returns null for a broken array.
		assertNull(JSonHelper.parseWithJackson("[", Bean.class));
	}
}
