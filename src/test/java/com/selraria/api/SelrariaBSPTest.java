/*
 * Unit tests of SelrariaBSP on Robolectric, each starting from a newly made engine that has been
 * initialised, plus a camera offering 1280 x 720. All inputs are synthetic. ridges draws a seeded
 * ridge pattern. raw cuts a 240 x 240 RAW window from it: the same seed with a shift is another
 * view of one finger, and another seed is another finger. frame places such a finger in a dark
 * NV21 preview frame. Tests cover each call's success, then missing inputs, images without a
 * finger and unlike fingers, and check returned arrays and SELRARIA_ERROR codes. The codes of
 * calls that return data are read through getErrorCode.
 */
package com.selraria.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;

import com.selraria.api.SelrariaBSP.SELRARIA_ERROR;

import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SelrariaBSPTest {

	/**
	 * The side of a RAW image; extractYuvToRaw is expected to return exactly such a window.
	 */
	private final static int RAW_SIZE = 240;
	/**
	 * The preview size initCameraParam is expected to pick; openCamera adds it because
	 * Robolectric's default camera does not offer it.
	 */
	private final static int PREVIEW_WIDTH = 1280;
	private final static int PREVIEW_HEIGHT = 720;

	private SelrariaBSP bsp;
	private Camera camera;

	@Before
	public void setUp() {
		// A new engine per test; tests needing another device model replace bsp after setting the
		// model.
		bsp = new SelrariaBSP();
		bsp.init(bsp.new InfoData());
		camera = openCamera();
	}

	/**
	 * Robolectric's camera, offering 1280 x 720 beside its own sizes.
	 */
	static Camera openCamera() {
		Camera camera = Camera.open();
		Camera.Parameters params = camera.getParameters();
		// The size is added on the parameters and written back with setParameters so the camera
		// offers it when initCameraParam asks.
		shadowOf(params).addSupportedPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
		camera.setParameters(params);
		return camera;
	}

	/**
	 * Fingerprint-like ridges: a pixel is a ridge where cos(phase) > 0, the phase growing with the
	 * distance from a core and turning around twenty random points, each of which becomes a
	 * minutia. The pattern of a seed is one finger; (left, top) places the cut on it.
	 */
	static byte[] ridges(long seed, int left, int top, int width, int height) {
		// A fixed seed gives the same twenty points and so the same pattern; left and top only
		// move the window over it.
		Random random = new Random(seed);
		double[][] points = new double[20][];
		for(int i = 0; i < points.length; i++)
			points[i] = new double[] { 20 + random.nextInt(240), 20 + random.nextInt(200), random.nextBoolean() ? 1 : -1 };
		byte[] image = new byte[width * height];
		for(int y = 0; y < height; y++){
			for(int x = 0; x < width; x++){
				// The phase grows by 2 pi every 9 pixels of distance from (130, 120), so ridges
				// lie about 9 pixels apart. x + left converts a window pixel to finger
				// coordinates: with left 20, window column 0 is finger column 20.
				double phase = Math.hypot(x + left - 130, y + top - 120) * 2 * Math.PI / 9;
				for(double[] point : points)
					phase += point[2] * Math.atan2(y + top - point[1], x + left - point[0]);
				// Two levels only, 64 where cos(phase) > 0 and 224 elsewhere, giving the contrast
				// a finger should show.
				image[y * width + x] = (byte) (Math.cos(phase) > 0 ? 64 : 224);
			}
		}
		return image;
	}

	/**
	 * shift moves the window right: raw(11, 0) and raw(11, 20) share 220 of their 240 columns.
	 */
	static byte[] raw(long seed, int shift) {
		return ridges(seed, shift, 0, RAW_SIZE, RAW_SIZE);
	}

	/**
	 * A dark NV21 preview frame with a finger of width x height in its middle, whose centre 240 x
	 * 240 window is raw(seed, 0).
	 */
	static byte[] frame(long seed, int width, int height) {
		// NV21 holds 1280 x 720 = 921600 luma bytes, then half as many chroma bytes, left at zero;
		// only the luma is set to the dark level 16.
		byte[] frame = new byte[PREVIEW_WIDTH * PREVIEW_HEIGHT * 3 / 2];
		Arrays.fill(frame, 0, PREVIEW_WIDTH * PREVIEW_HEIGHT, (byte) 16);
		// Centring the window on the finger: for width 400, left is (240 - 400) / 2 = -80, so
		// finger columns -80 to 319 are drawn and the middle 240 are raw(seed, 0); for width 240,
		// left is 0.
		byte[] finger = ridges(seed, (RAW_SIZE - width) / 2, (RAW_SIZE - height) / 2, width, height);
		for(int y = 0; y < height; y++)
			System.arraycopy(finger, y * width, frame, ((PREVIEW_HEIGHT - height) / 2 + y) * PREVIEW_WIDTH + (PREVIEW_WIDTH - width) / 2, width);
		return frame;
	}

	/**
	 * Wraps one pair of templates in MatchingTemplateData, the single-pair form of matchTemplate.
	 */
	private SelrariaBSP.MatchingTemplateData templates(byte[] src, byte[] dst) {
		SelrariaBSP.MatchingTemplateData data = bsp.new MatchingTemplateData();
		data.setInTemplateSrc(src);
		data.setInTemplateDst(dst);
		return data;
	}

	@Test
	public void constructorsReadTheModel() {
		// CURRENT_MODEL is static and is expected to follow the model set just before each
		// constructor, with or without a context.
		ShadowBuild.setModel("SC-04");
		new SelrariaBSP();
		assertEquals("SC-04", SelrariaBSP.CURRENT_MODEL);
		ShadowBuild.setModel("MI 4C");
		new SelrariaBSP(RuntimeEnvironment.getApplication());
		assertEquals("MI 4C", SelrariaBSP.CURRENT_MODEL);
	}

	@Test
	public void initWritesTheVersion() {
		SelrariaBSP.InfoData infoData = bsp.new InfoData();
		assertEquals(SELRARIA_ERROR.NONE, bsp.init(infoData));
		assertEquals(1, infoData.getMajorVersion());
		assertEquals(5, infoData.getMinorVersion());
	}

	@Test
	public void releaseResetsTheEngineAndIsHarmlessBeforeInitOrTwice() {
		new SelrariaBSP().release();
		// Threshold 0 would pass any score; two different fingers failing after release shows that
		// release dropped it, and that calling release twice did no harm.
		bsp.setMatchScore(0);
		bsp.release();
		bsp.release();
		assertEquals(SELRARIA_ERROR.MATCH_TEMPLATE_FAIL, bsp.matchTemplate(templates(bsp.extractRawToTemplate(raw(1, 0)), bsp.extractRawToTemplate(raw(2, 0)))));
	}

	@Test
	public void initCameraParamSetsUpTheCamera() {
		assertEquals(SELRARIA_ERROR.NONE, bsp.initCameraParam(camera));
		Camera.Parameters params = camera.getParameters();
		assertEquals(PREVIEW_WIDTH, params.getPreviewSize().width);
		assertEquals(PREVIEW_HEIGHT, params.getPreviewSize().height);
		assertEquals(Camera.Parameters.FOCUS_MODE_MACRO, params.getFocusMode());
		assertEquals(Camera.Parameters.EFFECT_MONO, params.getColorEffect());
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params.getFlashMode());
		// Exposure compensation is expected at the lowest value the camera allows.
		assertEquals(params.getMinExposureCompensation(), params.getExposureCompensation());
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
	}

	@Test
	public void initCameraParamBranches() {
		// Robolectric's camera 1 offers only 320 x 240 and 640 x 480
		assertEquals(SELRARIA_ERROR.CAMERA_SET_INVALID, bsp.initCameraParam(Camera.open(1)));
		assertEquals(SELRARIA_ERROR.CAMERA_SET_INVALID, bsp.initCameraParam(null));

		// The model must be set before new SelrariaBSP because the constructor reads it;
		// init(null) is also expected to be accepted.
		ShadowBuild.setModel(SelrariaBSP.MODEL.INEW_L1_A);
		bsp = new SelrariaBSP();
		bsp.init(null);
		Camera l1a = openCamera();
		assertEquals(SELRARIA_ERROR.NONE, bsp.initCameraParam(l1a));
		Camera.Parameters params = l1a.getParameters();
		// This model is expected to get a fixed exposure of -2 and high brightness and contrast
		// instead of the minimum exposure.
		assertEquals(-2, params.getExposureCompensation());
		assertEquals("high", params.get("brightness"));
		assertEquals("high", params.get("contrast"));
	}

	@Test
	public void extractYuvToRawSearchesTheDirectionOnce() {
		bsp.initCameraParam(camera);
		// The same finger of seed 3, once taller than wide and once wider than tall.
		byte[] vertical = frame(3, RAW_SIZE, 400);
		byte[] horizontal = frame(3, 400, RAW_SIZE);
		// The searched direction for the tall finger gives raw(3, 0) unturned, the same result a
		// forced vertical cut gives.
		assertArrayEquals(raw(3, 0), bsp.extractYuvToRaw(vertical));
		assertEquals(SELRARIA_ERROR.NONE, bsp.getErrorCode());
		// the vertical direction stays cached until a new SelrariaBSP is made
		assertArrayEquals(bsp.extractYuvToRaw(horizontal, SelrariaBSP.DIRECTION_VERTICAL), bsp.extractYuvToRaw(horizontal));
		bsp = new SelrariaBSP();
		bsp.init(null);
		// A new engine searches again and finds the horizontal direction.
		assertArrayEquals(bsp.extractYuvToRaw(horizontal, SelrariaBSP.DIRECTION_HORIZONTAL), bsp.extractYuvToRaw(horizontal));
	}

	@Test
	public void extractYuvToRawCutsInTheGivenDirection() {
		bsp.initCameraParam(camera);
		byte[] raw = raw(4, 0);
		assertArrayEquals(raw, bsp.extractYuvToRaw(frame(4, RAW_SIZE, 400), SelrariaBSP.DIRECTION_VERTICAL));
		// The horizontal frame's middle window is raw(4, 0) unturned, so the cut must turn it.
		byte[] turned = bsp.extractYuvToRaw(frame(4, 400, RAW_SIZE), SelrariaBSP.DIRECTION_HORIZONTAL);
		assertEquals(SELRARIA_ERROR.NONE, bsp.getErrorCode());
		for(int y = 0; y < RAW_SIZE; y++)
			for(int x = 0; x < RAW_SIZE; x++)
				assertEquals(raw[y * RAW_SIZE + x], turned[x * RAW_SIZE + RAW_SIZE - 1 - y]);
	}

	@Test
	public void extractRawToTemplateMakesATemplate() {
		assertNotNull(bsp.extractRawToTemplate(raw(5, 0)));
		assertEquals(SELRARIA_ERROR.NONE, bsp.getErrorCode());
	}

	@Test
	public void extractRawsToRotationTemplatesKeepsEachInItsSlot() {
		byte[] raw2 = raw(6, 0);
		byte[] raw4 = raw(7, 0);
		SelrariaBSP.RotationTemplateData data = bsp.new RotationTemplateData();
		// Only slots 2 and 4 are filled; the empty slots must stay null and each filled one must
		// match the plain template of its own RAW.
		data.setInRaw2(raw2);
		data.setInRaw4(raw4);
		assertEquals(SELRARIA_ERROR.NONE, bsp.extractRawsToRotationTemplates(data));
		assertNull(data.getOutRotationTemplate());
		assertNull(data.getOutRotationTemplate3());
		assertNull(data.getOutRotationTemplate5());
		assertEquals(SELRARIA_ERROR.NONE, bsp.matchTemplate(templates(data.getOutRotationTemplate2(), bsp.extractRawToTemplate(raw2))));
		assertEquals(SELRARIA_ERROR.NONE, bsp.matchTemplate(templates(data.getOutRotationTemplate4(), bsp.extractRawToTemplate(raw4))));
	}

	@Test
	public void extractTemplatesToMergingTemplateMergesTwo() {
		byte[] template = bsp.extractRawToTemplate(raw(8, 0));
		byte[] template2 = bsp.extractRawToTemplate(raw(9, 0));
		SelrariaBSP.MergingTemplateData data = bsp.new MergingTemplateData();
		data.setInTemplate(template);
		// Two templates in slots 1 and 3, with a gap between them; the merged template must match
		// each of them.
		data.setInTemplate3(template2);
		assertEquals(SELRARIA_ERROR.NONE, bsp.extractTemplatesToMergingTemplate(data));
		assertEquals(SELRARIA_ERROR.NONE, bsp.matchTemplate(templates(data.getOutMergingTemplate(), template)));
		assertEquals(SELRARIA_ERROR.NONE, bsp.matchTemplate(templates(data.getOutMergingTemplate(), template2)));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void extractRawToBitmapMakesAnOpaqueGrayImage() {
		byte[] raw = raw(10, 0);
		Bitmap bitmap = bsp.extractRawToBitmap(raw);
		assertEquals(RAW_SIZE, bitmap.getWidth());
		assertEquals(RAW_SIZE, bitmap.getHeight());
		for(int i = 0; i < raw.length; i++)
			assertEquals(0xFF000000 | (raw[i] & 0xFF) * 0x010101, bitmap.getPixel(i % RAW_SIZE, i / RAW_SIZE));
	}

	@Test
	public void matchRawMatchesOneFinger() {
		SelrariaBSP.MatchingRawData data = bsp.new MatchingRawData();
		data.setInRawSrc(raw(11, 0));
		// Two views of one finger, 20 pixels apart, must pass with a score of at least 4000 and
		// some paired minutiae.
		data.setInRawDst(raw(11, 20));
		assertEquals(SELRARIA_ERROR.NONE, bsp.matchRaw(data));
		assertTrue(data.getMatchScore() >= 4000);
		assertTrue(data.getHitNumber() > 0);
	}

	@Test
	public void matchTemplateMatchesOneFinger() {
		SelrariaBSP.MatchingTemplateData data = templates(bsp.extractRawToTemplate(raw(12, 0)), bsp.extractRawToTemplate(raw(12, 20)));
		assertEquals(SELRARIA_ERROR.NONE, bsp.matchTemplate(data));
		assertTrue(data.getMatchScore() >= 4000);
		assertTrue(data.getHitNumber() > 0);
	}

	@Test
	public void matchTemplatesFindsTheFingerAmongTheEnrolled() {
		SelrariaBSP.MatchingTemplatesData data = bsp.new MatchingTemplatesData();
		data.setInTargetTemplate(bsp.extractRawToTemplate(raw(13, 20)));
		data.setInTemplate(bsp.extractRawToTemplate(raw(14, 0)));
		// One enrolled template is another finger (seed 14) and the merged slot holds the target's
		// finger, so one matching slot is enough.
		data.setInMergingTemplate(bsp.extractRawToTemplate(raw(13, 0)));
		assertEquals(SELRARIA_ERROR.NONE, bsp.matchTemplate(data));
	}

	@Test
	public void overlapRawFindsTheSharedArea() {
		assertEquals(SELRARIA_ERROR.NONE, bsp.overlapRaw(raw(15, 0), raw(15, 20)));
	}

	@Test
	public void setMatchScoreIsClamped() {
		byte[] template = bsp.extractRawToTemplate(raw(16, 0));
		bsp.setMatchScore(12000);
		// A template against itself still passes at 12000, so the threshold used must be lower
		// than 12000.
		assertEquals(SELRARIA_ERROR.NONE, bsp.matchTemplate(templates(template, template)));
		bsp.setMatchScore(-5);
		// At -5 even two different fingers (seeds 16 and 17) pass.
		assertEquals(SELRARIA_ERROR.NONE, bsp.matchTemplate(templates(template, bsp.extractRawToTemplate(raw(17, 0)))));
	}

	@Test
	public void missingInputsAreInvalid() {
		bsp.initCameraParam(camera);
		assertNull(bsp.extractYuvToRaw(null));
		assertEquals(SELRARIA_ERROR.EXTRACT_JPEG_TO_RAW_INVALID, bsp.getErrorCode());
		assertNull(bsp.extractYuvToRaw(null, SelrariaBSP.DIRECTION_VERTICAL));
		assertEquals(SELRARIA_ERROR.EXTRACT_JPEG_TO_RAW_INVALID, bsp.getErrorCode());
		assertNull(bsp.extractRawToTemplate(null));
		assertEquals(SELRARIA_ERROR.EXTRACT_RAW_TO_TEMPLATE_INVALID, bsp.getErrorCode());
		assertEquals(SELRARIA_ERROR.EXTRACT_RAWS_TO_ROTATION_TEMPLATES_INVALID, bsp.extractRawsToRotationTemplates(bsp.new RotationTemplateData()));
		SelrariaBSP.MergingTemplateData merging = bsp.new MergingTemplateData();
		// One template, in slot 5 only, is too few to merge.
		merging.setInTemplate5(bsp.extractRawToTemplate(raw(18, 0)));
		assertEquals(SELRARIA_ERROR.EXTRACT_TEMPLATE_MERGING_INVALID, bsp.extractTemplatesToMergingTemplate(merging));
		assertNull(bsp.extractRawToBitmap(null));
		assertEquals(SELRARIA_ERROR.EXTRACT_RAW_TO_IMAGE_INVALID, bsp.getErrorCode());
		SelrariaBSP.MatchingRawData matchingRaw = bsp.new MatchingRawData();
		matchingRaw.setInRawSrc(raw(18, 0));
		// Only the source RAW is set.
		assertEquals(SELRARIA_ERROR.MATCH_RAW_INVALID, bsp.matchRaw(matchingRaw));
		assertEquals(SELRARIA_ERROR.MATCH_TEMPLATE_INVALID, bsp.matchTemplate(templates(merging.getInTemplate5(), null)));
		SelrariaBSP.MatchingTemplatesData matchingTemplates = bsp.new MatchingTemplatesData();
		matchingTemplates.setInRotationTemplate(merging.getInTemplate5());
		// Enrolled templates without a target are invalid, and so is a target without enrolled
		// templates, below.
		assertEquals(SELRARIA_ERROR.MATCH_TEMPLATES_INVALID, bsp.matchTemplate(matchingTemplates));
		matchingTemplates = bsp.new MatchingTemplatesData();
		matchingTemplates.setInTargetTemplate(merging.getInTemplate5());
		assertEquals(SELRARIA_ERROR.MATCH_TEMPLATES_INVALID, bsp.matchTemplate(matchingTemplates));
		assertEquals(SELRARIA_ERROR.OVERLAP_RAW_INVALID, bsp.overlapRaw(raw(18, 0), null));
	}

	@Test
	public void imagesWithoutAFingerFail() {
		bsp.initCameraParam(camera);
		// An all-zero frame holds no finger: the direction search fails first, and with the
		// direction given the centre search fails instead.
		byte[] dark = new byte[PREVIEW_WIDTH * PREVIEW_HEIGHT * 3 / 2];
		assertNull(bsp.extractYuvToRaw(dark));
		assertEquals(SELRARIA_ERROR.EXTRACT_DIRECTION_SEARCH_FAIL, bsp.getErrorCode());
		assertNull(bsp.extractYuvToRaw(dark, SelrariaBSP.DIRECTION_VERTICAL));
		assertEquals(SELRARIA_ERROR.EXTRACT_IMAGE_CENTER_FIND_FAIL, bsp.getErrorCode());
		byte[] blank = new byte[RAW_SIZE * RAW_SIZE];
		// the template comes back even when the engine finds no features
		assertNotNull(bsp.extractRawToTemplate(blank));
		assertEquals(SELRARIA_ERROR.EXTRACT_TEMPLATE_FAIL, bsp.getErrorCode());
		// matchRaw passes the failure of its template on
		SelrariaBSP.MatchingRawData data = bsp.new MatchingRawData();
		data.setInRawSrc(raw(19, 0));
		data.setInRawDst(blank);
		// matchRaw makes templates of both RAW images first, and returns the blank one's failure
		// code instead of a match result.
		assertEquals(SELRARIA_ERROR.EXTRACT_TEMPLATE_FAIL, bsp.matchRaw(data));
	}

	@Test
	public void anotherFingerFails() {
		byte[] raw = raw(20, 0);
		byte[] other = raw(21, 0);
		SelrariaBSP.MatchingRawData data = bsp.new MatchingRawData();
		data.setInRawSrc(raw);
		data.setInRawDst(other);
		assertEquals(SELRARIA_ERROR.MATCH_RAW_FAIL, bsp.matchRaw(data));
		byte[] template = bsp.extractRawToTemplate(raw);
		byte[] otherTemplate = bsp.extractRawToTemplate(other);
		assertEquals(SELRARIA_ERROR.MATCH_TEMPLATE_FAIL, bsp.matchTemplate(templates(template, otherTemplate)));
		SelrariaBSP.MatchingTemplatesData enrolled = bsp.new MatchingTemplatesData();
		enrolled.setInTargetTemplate(template);
		enrolled.setInTemplate2(otherTemplate);
		// The unlike finger fills one plain slot and one rotation slot, and neither matches.
		enrolled.setInRotationTemplate5(otherTemplate);
		assertEquals(SELRARIA_ERROR.MATCH_TEMPLATES_FAIL, bsp.matchTemplate(enrolled));
		// the finger areas of the two halves do not overlap
		byte[] left = raw.clone();
		byte[] right = raw.clone();
		for(int y = 0; y < RAW_SIZE; y++){
			// Each row keeps columns 0 to 119 in left and 120 to 239 in right and zeroes the rest,
			// leaving flat areas with no ridges.
			Arrays.fill(left, y * RAW_SIZE + RAW_SIZE / 2, (y + 1) * RAW_SIZE, (byte) 0);
			Arrays.fill(right, y * RAW_SIZE, y * RAW_SIZE + RAW_SIZE / 2, (byte) 0);
		}
		assertEquals(SELRARIA_ERROR.OVERLAP_RAW_FAIL, bsp.overlapRaw(left, right));
	}
}
