/*
 * Checks EMFConvertor and FreehepEMFConvertor on files the test writes itself. emf writes a 40 by
 * 30 EMF holding only a header and an end record. png writes an image whose pHYs chunk sets a
 * chosen resolution. The main runs use fixed paths, so the helpers place files at those paths
 * under the temp folder. The last test checks that output size follows the EMF bounds, and that a
 * non-EMF or missing input returns false and writes nothing.
 */
package org.dalvibex.word.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.dalvibex.word.tagging.JobRunner;
import org.freehep.graphicsio.emf.EMFHandleManager;
import org.freehep.graphicsio.emf.EMFOutputStream;
import org.freehep.graphicsio.emf.gdi.EOF;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * EMFConvertor reads the size and resolution of D:\temp\20190620103029297.png;
 * FreehepEMFConvertor draws D:/image5.emf into D:/t.jpg.
 */
class EMFConvertorTest {

	@TempDir
	Path dir;

	@Test
	void mainReadsResolution() throws Exception {
		// A 30 by 20 image at 96 dpi, so main must print the width, the height and both
		// resolutions.
		png(dir.resolve("D:\\temp\\20190620103029297.png"), 30, 20, 96);
		assertEquals("[30.0, 20.0, 96.0, 96.0]", JobRunner.run(dir, EMFConvertor.class).trim());
	}

	@Test
	void mainDrawsEmfAsJpg() throws Exception {
		emf(dir.resolve("D:/image5.emf"));
		// The main prints true, and the JPEG it writes takes the EMF's 40 by 30 bounds in pixels.
		assertEquals("true", JobRunner.run(dir, FreehepEMFConvertor.class).trim());
		BufferedImage jpg = ImageIO.read(dir.resolve("D:/t.jpg").toFile());
		assertEquals(40, jpg.getWidth());
		assertEquals(30, jpg.getHeight());
	}

	@Test
	void savesEmfAsPngOrJpg() throws Exception {
		EMFConvertor convertor = new EMFConvertor();
		String emf = emf(dir.resolve("a.emf")).toString();
		assertTrue(convertor.saveAsPng(emf, dir.resolve("a.png").toString()));
		assertEquals(40, ImageIO.read(dir.resolve("a.png").toFile()).getWidth());
		assertTrue(convertor.saveAsJpg(emf, dir.resolve("a.jpg").toString()));
		assertEquals(30, ImageIO.read(dir.resolve("a.jpg").toFile()).getHeight());

		// no EMF, or no file: nothing is written
		String png = png(dir.resolve("b.png"), 2, 2, 72).toString();
		// A PNG is no EMF, so saveAsPng returns false.
		assertFalse(convertor.saveAsPng(png, dir.resolve("c.png").toString()));
		assertFalse(convertor.saveAsJpg(dir.resolve("none.emf").toString(), dir.resolve("c.jpg").toString()));
		assertFalse(Files.exists(dir.resolve("c.png")));
		assertFalse(Files.exists(dir.resolve("c.jpg")));
	}

	/** An empty EMF picture: a header with the bounds, then the end record. */
	static Path emf(Path file) throws Exception {
		// The main-run paths contain folders, so parent folders are created first.
		Files.createDirectories(file.getParent());
		try (OutputStream os = Files.newOutputStream(file)) {
			// The Rectangle sets the picture bounds that the convertors turn into a 40 by 30
			// image.
			EMFOutputStream emf = new EMFOutputStream(os, new Rectangle(0, 0, 40, 30), new EMFHandleManager(), "test", "a",
					new Dimension(1024, 768));
			// Only an EOF record follows the header, so the picture draws nothing.
			emf.writeTag(new EOF());
			// The EMF stream is closed inside the try, so it is finished before the file stream
			// closes.
			emf.close();
		}
		return file;
	}

	private static Path png(Path file, int width, int height, int dpi) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
		// The default PNG metadata for this image type is fetched so that the pHYs node can be
		// merged into it.
		IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
		IIOMetadataNode pHYs = new IIOMetadataNode("pHYs");
		// PNG stores resolution in pixels per metre: 96 dpi divided by 0.0254 metres per inch
		// rounds to 3780.
		pHYs.setAttribute("pixelsPerUnitXAxis", Long.toString(Math.round(dpi / 0.0254)));
		pHYs.setAttribute("pixelsPerUnitYAxis", Long.toString(Math.round(dpi / 0.0254)));
		pHYs.setAttribute("unitSpecifier", "meter");
		IIOMetadataNode root = new IIOMetadataNode("javax_imageio_png_1.0");
		root.appendChild(pHYs);
		// Merging under the native PNG format name puts the pHYs node into the written file.
		meta.mergeTree("javax_imageio_png_1.0", root);
		try (OutputStream os = Files.newOutputStream(file); ImageOutputStream out = ImageIO.createImageOutputStream(os)) {
			writer.setOutput(out);
			writer.write(new IIOImage(image, null, meta));
		}
		// The writer is disposed once the streams have closed.
		writer.dispose();
		return file;
	}
}
