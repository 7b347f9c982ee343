/*
 * Stand-in for the native fingerprint engine com.virditech.ndk.VirdiSdk, which no registry serves.
 * Written from the calls of SelrariaBSP, with only the members it calls. Templates and matching
 * are handed to SourceAFIS. A RAW image is 240 x 240 gray bytes; a template is one or more
 * SourceAFIS templates, each as toByteArray() preceded by its length, so a merged template is its
 * parts joined.
 */
package com.virditech.ndk;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.cbor.databind.CBORMapper;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;
import com.machinezoo.sourceafis.FingerprintTransparency;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VirdiSdk {

	private final static int RAW_SIZE = 240;
	/**
	 * SourceAFIS's usual threshold 40, times 100.
	 */
	private final static int DEFAULT_MATCH_SCORE = 4000;
	private final static int MAX_MATCH_SCORE = 9999;
	/**
	 * The finger area of a RAW image is its BLOCK x BLOCK blocks whose brightest and darkest
	 * pixels differ by BLOCK_CONTRAST or more.
	 */
	private final static int BLOCK = 16;
	private final static int BLOCK_CONTRAST = 64;
	private final static CBORMapper CBOR = new CBORMapper();

	private int matchScore = DEFAULT_MATCH_SCORE;

	public class DirectionSearchVo{
		public byte[] src;
		public int NWidth;
		public int NHeight;
		public int Flag;
	}
	public class CenterSearchVo{
		public byte[] src;
		public int NWidth;
		public int NHeight;
		public int FLAG;
		public int dir;
		public byte[] dst;
	}
	public class FeatureVo{
		public byte[] pImg;
		public byte[] pTmplOut;
	}
	public class RotateVo{
		public int Fnum;
		public byte[] src1;
		public byte[] src2;
		public byte[] src3;
		public byte[] src4;
		public byte[] src5;
		public byte[] teml1;
		public byte[] teml2;
		public byte[] teml3;
		public byte[] teml4;
		public byte[] teml5;
	}
	public class MergingVo{
		public byte[] templ1;
		public byte[] templ2;
		public byte[] templ3;
		public byte[] templ4;
		public byte[] templ5;
		public byte[] outtmp;
	}
	public class MatchVo{
		public byte[] tmplINs;
		public byte[] tmplINf;
		public int iMatchScore;
		public int nHitNumber;
	}
	public class MatchFinalVo{
		public byte[] INTMP;
		public byte[] templ1;
		public byte[] templ2;
		public byte[] templ3;
		public byte[] templ4;
		public byte[] templ5;
		public byte[] templ6;
		public byte[] templ7;
		public byte[] templ8;
		public byte[] templ9;
		public byte[] templ10;
		public byte[] templ11;
	}

	/**
	 * Flag = 1 (vertical) when the finger spreads further along y than along x, else 0.
	 * 
	 * @return 0, or 1 when the frame holds no finger
	 */
	public int getDirection_search(DirectionSearchVo vo) {
		double[] finger = findFinger(vo.src, vo.NWidth, vo.NHeight);
		if(finger == null)
			return 1;
		vo.Flag = finger[3] > finger[2] ? 1 : 0;
		return 0;
	}

	/**
	 * dst = the RAW_SIZE x RAW_SIZE window centred on the finger, kept inside the frame, turned
	 * clockwise when dir is 0 so that the finger runs top to bottom.
	 * 
	 * @return 0, or 1 for a frame that is too small or holds no finger
	 */
	public int getCenter_search(CenterSearchVo vo) {
		if(vo.NWidth < RAW_SIZE || vo.NHeight < RAW_SIZE)
			return 1;
		double[] finger = findFinger(vo.src, vo.NWidth, vo.NHeight);
		if(finger == null)
			return 1;
		int left = Math.max(0, Math.min((int) Math.round(finger[0]) - RAW_SIZE / 2, vo.NWidth - RAW_SIZE));
		int top = Math.max(0, Math.min((int) Math.round(finger[1]) - RAW_SIZE / 2, vo.NHeight - RAW_SIZE));
		byte[] dst = new byte[RAW_SIZE * RAW_SIZE];
		for(int y = 0; y < RAW_SIZE; y++)
			System.arraycopy(vo.src, (top + y) * vo.NWidth + left, dst, y * RAW_SIZE, RAW_SIZE);
		vo.dst = vo.dir == 0 ? turn(dst) : dst;
		return 0;
	}

	/**
	 * pTmplOut is set even when the image holds no minutia.
	 * 
	 * @return 0, or 1 when the template holds no minutia
	 */
	public int getFeature2Finger(FeatureVo vo) {
		byte[] part = new FingerprintTemplate(new FingerprintImage(RAW_SIZE, RAW_SIZE, vo.pImg)).toByteArray();
		vo.pTmplOut = ByteBuffer.allocate(4 + part.length).putInt(part.length).put(part).array();
		return tree(part).path("types").asText().isEmpty() ? 1 : 0;
	}

	/**
	 * temlN = the template of srcN turned 90 degrees, for the first Fnum sources.
	 */
	public void getRotate_tepl(RotateVo vo) {
		byte[][] src = { vo.src1, vo.src2, vo.src3, vo.src4, vo.src5 };
		byte[][] teml = new byte[src.length][];
		for(int i = 0; i < vo.Fnum; i++){
			FeatureVo featureVo = new FeatureVo();
			featureVo.pImg = turn(src[i]);
			getFeature2Finger(featureVo);
			teml[i] = featureVo.pTmplOut;
		}
		vo.teml1 = teml[0];
		vo.teml2 = teml[1];
		vo.teml3 = teml[2];
		vo.teml4 = teml[3];
		vo.teml5 = teml[4];
	}

	/**
	 * outtmp = all non-empty templates joined.
	 * 
	 * @return 0, or 1 with fewer than two templates
	 */
	public int getTmp_Merging(MergingVo vo) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int count = 0;
		for(byte[] templ : new byte[][] { vo.templ1, vo.templ2, vo.templ3, vo.templ4, vo.templ5 }){
			if(templ.length > 0){
				out.write(templ, 0, templ.length);
				count++;
			}
		}
		vo.outtmp = out.toByteArray();
		return count > 1 ? 0 : 1;
	}

	/**
	 * iMatchScore = the best similarity between any parts of the two templates, times 100, at
	 * most MAX_MATCH_SCORE; nHitNumber = the minutiae paired in that comparison. Both are set
	 * either way.
	 * 
	 * @return 0 when the score reaches the threshold, else 1
	 */
	public int getMatch2Finger(MatchVo vo) {
		double best = 0;
		int hits = 0;
		List<FingerprintTemplate> candidates = parts(vo.tmplINf);
		for(FingerprintTemplate probe : parts(vo.tmplINs)){
			FingerprintMatcher matcher = new FingerprintMatcher(probe);
			for(FingerprintTemplate candidate : candidates){
				BestScore bestScore = new BestScore();
				double score;
				try(bestScore){
					score = matcher.match(candidate);
				}
				if(score > best){
					best = score;
					hits = bestScore.minutiaCount;
				}
			}
		}
		vo.iMatchScore = (int) Math.min(best * 100, MAX_MATCH_SCORE);
		vo.nHitNumber = hits;
		return vo.iMatchScore >= matchScore ? 0 : 1;
	}

	/**
	 * @return 0 when INTMP reaches the threshold against any non-empty template, else 1
	 */
	public int getMatchFinal(MatchFinalVo vo) {
		// The enrolled templates are joined, as parts of one template, so that INTMP is read once
		// and getMatch2Finger's best part decides.
		ByteArrayOutputStream enrolled = new ByteArrayOutputStream();
		for(byte[] templ : new byte[][] { vo.templ1, vo.templ2, vo.templ3, vo.templ4, vo.templ5,
				vo.templ6, vo.templ7, vo.templ8, vo.templ9, vo.templ10, vo.templ11 })
			enrolled.write(templ, 0, templ.length);
		MatchVo matchVo = new MatchVo();
		matchVo.tmplINs = vo.INTMP;
		matchVo.tmplINf = enrolled.toByteArray();
		return matchVo.tmplINf.length > 0 && getMatch2Finger(matchVo) == 0 ? 0 : 1;
	}

	/**
	 * @return 0 when the blocks that are finger area in both images make at least half of the
	 *         smaller finger area, else 1 (also when either has none)
	 */
	public int getChk_Overlap(byte[] src, byte[] dst) {
		boolean[] srcArea = fingerArea(src);
		boolean[] dstArea = fingerArea(dst);
		int srcCount = 0;
		int dstCount = 0;
		int both = 0;
		for(int i = 0; i < srcArea.length; i++){
			srcCount += srcArea[i] ? 1 : 0;
			dstCount += dstArea[i] ? 1 : 0;
			both += srcArea[i] && dstArea[i] ? 1 : 0;
		}
		int smaller = Math.min(srcCount, dstCount);
		return smaller > 0 && both * 2 >= smaller ? 0 : 1;
	}

	/**
	 * The threshold of getMatch2Finger and getMatchFinal.
	 */
	public void setMatchScore(int score) {
		matchScore = score;
	}

	/**
	 * There is no native memory: the engine's state goes back to a new engine's.
	 */
	public void releaseMemories() {
		matchScore = DEFAULT_MATCH_SCORE;
	}

	/**
	 * The finger is the set of pixels brighter than the frame's mean, as the torch lights it.
	 * 
	 * @return centroid x and y and the variance along x and y, or null when no pixel is brighter
	 */
	private static double[] findFinger(byte[] src, int width, int height) {
		long sum = 0;
		for(int i = 0; i < width * height; i++)
			sum += src[i] & 0xFF;
		double mean = (double) sum / (width * height);
		double count = 0, sx = 0, sy = 0, sxx = 0, syy = 0;
		for(int y = 0; y < height; y++){
			for(int x = 0; x < width; x++){
				if((src[y * width + x] & 0xFF) > mean){
					count++;
					sx += x;
					sy += y;
					sxx += (double) x * x;
					syy += (double) y * y;
				}
			}
		}
		if(count == 0)
			return null;
		double cx = sx / count;
		double cy = sy / count;
		return new double[] { cx, cy, sxx / count - cx * cx, syy / count - cy * cy };
	}

	/**
	 * A RAW image turned 90 degrees clockwise.
	 */
	private static byte[] turn(byte[] raw) {
		byte[] turned = new byte[RAW_SIZE * RAW_SIZE];
		for(int y = 0; y < RAW_SIZE; y++)
			for(int x = 0; x < RAW_SIZE; x++)
				turned[y * RAW_SIZE + x] = raw[(RAW_SIZE - 1 - x) * RAW_SIZE + y];
		return turned;
	}

	private static boolean[] fingerArea(byte[] raw) {
		int blocks = RAW_SIZE / BLOCK;
		boolean[] area = new boolean[blocks * blocks];
		for(int i = 0; i < area.length; i++){
			int min = 255, max = 0;
			for(int y = i / blocks * BLOCK; y < (i / blocks + 1) * BLOCK; y++){
				for(int x = i % blocks * BLOCK; x < (i % blocks + 1) * BLOCK; x++){
					min = Math.min(min, raw[y * RAW_SIZE + x] & 0xFF);
					max = Math.max(max, raw[y * RAW_SIZE + x] & 0xFF);
				}
			}
			area[i] = max - min >= BLOCK_CONTRAST;
		}
		return area;
	}

	private static List<FingerprintTemplate> parts(byte[] template) {
		List<FingerprintTemplate> parts = new ArrayList<FingerprintTemplate>();
		ByteBuffer buffer = ByteBuffer.wrap(template);
		while(buffer.remaining() > 4){
			byte[] part = new byte[buffer.getInt()];
			buffer.get(part);
			parts.add(new FingerprintTemplate(part));
		}
		return parts;
	}

	private static JsonNode tree(byte[] cbor) {
		try {
			return CBOR.readTree(cbor);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Keeps the number of minutiae paired in the comparison SourceAFIS scores best.
	 */
	private static class BestScore extends FingerprintTransparency {
		int minutiaCount;

		@Override
		public boolean accepts(String key) {
			return "best-score".equals(key);
		}

		@Override
		public void take(String key, String mime, byte[] data) {
			minutiaCount = tree(data).path("minutiaCount").asInt();
		}
	}
}
