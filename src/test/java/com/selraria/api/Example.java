/*
 * Drives one SelrariaBSP through a full session on frame files named by system properties, and
 * prints each call's result code instead of asserting anything. Each frame is cut to a RAW image,
 * written beside its file as a PNG and kept in raws at the same index. The enrolled RAWs yield
 * plain templates, rotation templates and one merged template. All of these, with the last frame's
 * template, go to matchTemplate, while matchRaw and overlapRaw compare the last frame with the
 * first alone. Calls run in the order init, initCameraParam, optional setMatchScore, extraction,
 * enrolment, verification, release.
 */
package com.selraria.api;

import android.graphics.Bitmap;
import android.hardware.Camera;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Capture, enrol and verify as an app does, with Robolectric standing in for the phone:
 * mvn -q test -Dtest=Example -Dframes=a.nv21,b.nv21,c.nv21 [-Ddir=0|1] [-Dscore=N]
 * Each frame is NV21, 1280 x 720. All frames but the last are enrolled (up to five), the last is
 * verified against them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Example {

	@Test
	public void run() throws IOException {
		String[] frames = System.getProperty("frames", "").split(",");
		// Without -Ddir the engine chooses the direction itself; with it, the parsed value is
		// passed on every frame.
		String dir = System.getProperty("dir");
		// Without -Dscore the engine keeps its own threshold; a value that is not a number makes
		// Integer.parseInt throw before any frame is read.
		String score = System.getProperty("score");

		SelrariaBSP bsp = new SelrariaBSP();
		// InfoData is an inner class, so it is made through this engine; init fills in the version
		// printed below.
		SelrariaBSP.InfoData infoData = bsp.new InfoData();
		System.out.println("init: code " + bsp.init(infoData) + ", version " + infoData.getMajorVersion() + "." + infoData.getMinorVersion());
		// the stand-in camera's part: it offers 1280 x 720 as a phone's camera does
		Camera camera = SelrariaBSPTest.openCamera();
		int code = bsp.initCameraParam(camera);
		// Reading the preview size back shows what initCameraParam chose; the tests expect 1280 x
		// 720 from the camera openCamera returns.
		Camera.Size size = camera.getParameters().getPreviewSize();
		System.out.println("initCameraParam: code " + code + ", preview " + size.width + " x " + size.height);
		if(score != null){
			bsp.setMatchScore(Integer.parseInt(score));
			System.out.println("setMatchScore " + score);
		}

		byte[][] raws = new byte[frames.length][];
		for(int i = 0; i < frames.length; i++){
			byte[] yuv = Files.readAllBytes(Paths.get(frames[i]));
			raws[i] = dir == null ? bsp.extractYuvToRaw(yuv) : bsp.extractYuvToRaw(yuv, Integer.parseInt(dir));
			// extractYuvToRaw returns the image, so its code is read through getErrorCode straight
			// after the call, before the next call sets another.
			System.out.println("extractYuvToRaw " + frames[i] + ": code " + bsp.getErrorCode());
			Bitmap bitmap = bsp.extractRawToBitmap(raws[i]);
			// A failed cut leaves raws[i] null, and the tests expect extractRawToBitmap(null) to
			// give null, so such a frame writes no PNG.
			if(bitmap != null){
				// The PNG goes next to the input, e.g. a.nv21.png; try-with-resources closes the
				// stream even when compress throws.
				try (FileOutputStream out = new FileOutputStream(frames[i] + ".png")){
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			}
			System.out.println("extractRawToBitmap " + frames[i] + ".png: code " + bsp.getErrorCode());
		}

		// The last frame is never enrolled: 3 frames enrol 2, 8 frames enrol 5 (frames 6 and 7 are
		// only saved as PNGs), and 1 frame enrols none.
		int enrolled = Math.min(frames.length - 1, 5);
		// Always five slots, so the slots past enrolled stay null and reach the setters below as
		// null.
		byte[][] templates = new byte[5][];
		for(int i = 0; i < enrolled; i++){
			templates[i] = bsp.extractRawToTemplate(raws[i]);
			System.out.println("enrol extractRawToTemplate " + frames[i] + ": code " + bsp.getErrorCode());
		}
		SelrariaBSP.RotationTemplateData rotation = bsp.new RotationTemplateData();
		// Slots past enrolled are set to null, which the tests expect to come back as null
		// rotation templates.
		rotation.setInRaw(enrolled > 0 ? raws[0] : null);
		rotation.setInRaw2(enrolled > 1 ? raws[1] : null);
		rotation.setInRaw3(enrolled > 2 ? raws[2] : null);
		rotation.setInRaw4(enrolled > 3 ? raws[3] : null);
		rotation.setInRaw5(enrolled > 4 ? raws[4] : null);
		System.out.println("enrol extractRawsToRotationTemplates: code " + bsp.extractRawsToRotationTemplates(rotation));
		// The tests expect a merge with fewer than two templates to return
		// EXTRACT_TEMPLATE_MERGING_INVALID, so a run with two frames prints that code here.
		SelrariaBSP.MergingTemplateData merging = bsp.new MergingTemplateData();
		merging.setInTemplate(templates[0]);
		merging.setInTemplate2(templates[1]);
		merging.setInTemplate3(templates[2]);
		merging.setInTemplate4(templates[3]);
		merging.setInTemplate5(templates[4]);
		System.out.println("enrol extractTemplatesToMergingTemplate: code " + bsp.extractTemplatesToMergingTemplate(merging));

		// With one frame this is raws[0] too, so matchRaw and overlapRaw below compare the frame
		// with itself.
		byte[] last = raws[frames.length - 1];
		SelrariaBSP.MatchingTemplatesData matching = bsp.new MatchingTemplatesData();
		matching.setInTargetTemplate(bsp.extractRawToTemplate(last));
		System.out.println("verify extractRawToTemplate " + frames[frames.length - 1] + ": code " + bsp.getErrorCode());
		matching.setInTemplate(templates[0]);
		matching.setInTemplate2(templates[1]);
		matching.setInTemplate3(templates[2]);
		matching.setInTemplate4(templates[3]);
		matching.setInTemplate5(templates[4]);
		matching.setInRotationTemplate(rotation.getOutRotationTemplate());
		matching.setInRotationTemplate2(rotation.getOutRotationTemplate2());
		matching.setInRotationTemplate3(rotation.getOutRotationTemplate3());
		matching.setInRotationTemplate4(rotation.getOutRotationTemplate4());
		matching.setInRotationTemplate5(rotation.getOutRotationTemplate5());
		// The rotation and merged outputs are passed as they came back, null where nothing was
		// made.
		matching.setInMergingTemplate(merging.getOutMergingTemplate());
		System.out.println("verify matchTemplate: code " + bsp.matchTemplate(matching));
		SelrariaBSP.MatchingRawData matchingRaw = bsp.new MatchingRawData();
		matchingRaw.setInRawSrc(raws[0]);
		matchingRaw.setInRawDst(last);
		code = bsp.matchRaw(matchingRaw);
		// Score and hit number are read from the data object that matchRaw filled, not from the
		// return value.
		System.out.println("verify matchRaw: code " + code + ", score " + matchingRaw.getMatchScore() + ", hits " + matchingRaw.getHitNumber());
		System.out.println("verify overlapRaw: code " + bsp.overlapRaw(raws[0], last));
		bsp.release();
		System.out.println("release");
	}
}
