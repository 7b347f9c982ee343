/*
 * Wraps a native fingerprint engine, VirdiSdk, for a flow that captures fingerprints through the
 * Android camera. The flow sets up the camera preview, cuts a fingerprint RAW image out of each
 * preview frame, turns RAW images into templates, builds rotation and merged templates, and
 * compares templates. The order of calls matters: init creates the engine object, and
 * initCameraParam stores the chosen preview size in static fields, before any frame is passed to
 * extractYuvToRaw. Every public operation except release and setMatchScore writes its outcome into
 * a single static error code, which getErrorCode returns. Inner holder classes carry inputs and
 * outputs in fixed numbered slots, and two static helpers read and write byte files under a folder
 * in the public Downloads directory.
 */
package com.selraria.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.virditech.ndk.VirdiSdk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Only virdiSdk belongs to each instance; preview size, model name, direction cache, context and
 * error code are static. Two instances therefore share all of that state, and building or
 * configuring one changes what the other sees.
 */
public class SelrariaBSP {
	
	private final static String TAG = "SelrariaBSP";
	
	public static int FIX_PREVIEW_WIDTH = 0;
	public static int FIX_PREVIEW_HEIGHT = 0;
	
	/**
	 * Version numbers that init writes into the caller's InfoData.
	 */
	private final static int majorVersion = 1;
	private final static int minorVersion = 5;
		
	/**
	 * Preview sizes that initCameraParam accepts. A camera size qualifies only when its width is
	 * one of these four widths and its height is one of the six heights below. For example,
	 * 1440x1080 qualifies but 1600x1200 does not.
	 */
	private final static int PREVIEW_WIDTH_1 = 1920;
	private final static int PREVIEW_WIDTH_2 = 1440;
	private final static int PREVIEW_WIDTH_3 = 1280;
	private final static int PREVIEW_WIDTH_4 = 1024;
	private final static int PREVIEW_HEIGHT_1 = 1280;
	private final static int PREVIEW_HEIGHT_2 = 1200;
	private final static int PREVIEW_HEIGHT_3 = 1080;
	private final static int PREVIEW_HEIGHT_4 = 1088;
	private final static int PREVIEW_HEIGHT_5 = 768;
	private final static int PREVIEW_HEIGHT_6 = 720;
	/**
	 * Degrees passed to Camera.setDisplayOrientation. That call rotates only the on-screen
	 * preview; the frame bytes later given to extractYuvToRaw keep the sensor's layout.
	 */
	private final static int DISPLAY_ORIENTATION = 90;
	
	/**
	 * Static, so every SelrariaBSP instance shares one error code; getErrorCode() reports whichever
	 * operation ran last on any instance, and every public operation overwrites it.
	 */
	private static int errorCode = SELRARIA_ERROR.NONE;

	/**
	 * Contains the current model name,
	 * compared with the constants of MODEL
	 */
	public static String CURRENT_MODEL = "";

	/**
	 * Preview size chosen by initCameraParam; both stay 0 until a size is found. extractYuvToRaw
	 * copies PREVIEW_WIDTH * PREVIEW_HEIGHT luma bytes and passes these values to the engine, so
	 * the frames must come from a camera configured here.
	 */
	private static int PREVIEW_WIDTH = 0;
	private static int PREVIEW_HEIGHT = 0;
	/**
	 * Size of the RAW image drawn by extractRawToBitmap; its pixel loop takes at most 240 * 240 =
	 * 57600 input bytes.
	 */
	private static int RAW_WIDTH = 240;
	private static int RAW_HEIGHT = 240;

	/**
	 * Created by init. Methods that catch exceptions report their EXCEPTION code when it is still
	 * null, because the NullPointerException lands in their catch block. setMatchScore catches
	 * nothing, so it throws instead.
	 */
	private VirdiSdk virdiSdk;
	/**
	 * Set only by the deprecated constructor; saveExternalFile passes it to
	 * MediaScannerConnection.scanFile.
	 */
	private static Context mContext;
	/**
	 * Cached preview direction shared by all instances; -1 means not searched yet. Both
	 * constructors reset it to -1, so the deprecated extractYuvToRaw(byte[]) searches again after
	 * a new SelrariaBSP is built.
	 */
	private static int dir = -1;
	
	/**
	 * Values a caller passes as the dir argument of extractYuvToRaw(byte[], int), which copies it
	 * unchanged into CenterSearchVo.dir.
	 */
	public final static int DIRECTION_VERTICAL =1;
	public final static int DIRECTION_HORIZONTAL = 0;
	
	/**
	 * 現在の機種のモデル名を取得し、<br>
	 * プレビュー画像の方向情報を初期化する
	 * 
	 * @param context
	 */
	@Deprecated	
	public SelrariaBSP(Context context) {
		// Overwrites static fields, so building a second instance changes the model and clears the
		// direction cache for every instance that already exists.
		mContext = context;
		CURRENT_MODEL = Build.MODEL;
		dir = -1;
		Log.e(TAG, CURRENT_MODEL);
	}
	/**
	 * 現在の機種のモデル名を取得し、<br>
	 * プレビュー画像の方向情報を初期化する
	 * 
	 */
	public SelrariaBSP() {
		// Same model and cache reset as the deprecated constructor, but mContext is left as it
		// was. The media scan in saveExternalFile then uses whatever context an earlier deprecated
		// construction stored.
		CURRENT_MODEL = Build.MODEL;
		dir = -1;
		Log.e(TAG, CURRENT_MODEL);
	}
	/**
	 * 指紋抽出エンジンを初期化する
	 * 
	 * @param infoData
	 * @return エラーコードを返す
	 *         成功の時はSELRARIA_ERROR.NONEを返し、失敗の時はSELRARIA_ERROR.INIT_EXCEPTIONを返す
	 */
	public int init(InfoData infoData) {
		try {
				// Each call builds a fresh engine object and replaces the reference held from any
				// earlier call.
				virdiSdk = new VirdiSdk();					
				// A null argument is replaced by a local InfoData that the caller never receives,
				// so version numbers reach the caller only through a non-null object.
				if(infoData == null)
					infoData = new InfoData();				
				infoData.setMajorVersion(majorVersion);
				infoData.setMinorVersion(minorVersion);
				errorCode = SELRARIA_ERROR.NONE;
		} catch (Exception e) {
			e.printStackTrace();
			errorCode = SELRARIA_ERROR.INIT_EXCEPTION;
		}
		return errorCode;
	}
	/**
	 * 抽出エンジンに使用したメモリーを解放します。
	 */
	public void release(){
		// Only asks the engine to free its memory; virdiSdk keeps its reference afterwards.
		if(virdiSdk != null)
			virdiSdk.releaseMemories();
	}
	/**
	 * カメラセット
	 * 
	 * @param mCamera
	 *            カメラインスタンス
	 * @return エラーコードを返す 成功ならSELRARIA_ERROR.NONEを返し、 失敗ならSELRARIA_ERROR.
	 *         CAMERA_SET_INVALIDを返す
	 */
	public int initCameraParam(Camera mCamera) {
		try {
			// A null camera, a device with no accepted preview size, or any exception from the
			// parameter calls all end as CAMERA_SET_INVALID. CAMERA_SET_EXCEPTION is not assigned
			// anywhere in this method.
			if (mCamera != null) {
				Camera.Parameters params = mCamera.getParameters();
				List<Camera.Size> supportedPreviewSizes = params
						.getSupportedPreviewSizes();
				boolean isSupportedPreview = false;
				// Walks the supported sizes in the camera's own order and stops at the first one
				// whose width and height are both accepted. For example, a list of 2048x1536,
				// 1920x1080, 1280x720 selects 1920x1080, even though 1280x720 would also fit.
				for (int i = 0; i < supportedPreviewSizes.size(); i++) {
					Camera.Size size = supportedPreviewSizes.get(i);
					if (size.width == PREVIEW_WIDTH_1) {
						PREVIEW_WIDTH = PREVIEW_WIDTH_1;
						if (size.height == PREVIEW_HEIGHT_1) {
							isSupportedPreview = true;
							PREVIEW_HEIGHT = PREVIEW_HEIGHT_1;
							break;
						} else if (size.height == PREVIEW_HEIGHT_2) {
							isSupportedPreview = true;
							PREVIEW_HEIGHT = PREVIEW_HEIGHT_2;
							break;
						} else if (size.height == PREVIEW_HEIGHT_3) {
							isSupportedPreview = true;
							PREVIEW_HEIGHT = PREVIEW_HEIGHT_3;
							break;
						} else if (size.height == PREVIEW_HEIGHT_4) {
							isSupportedPreview = true;
							PREVIEW_HEIGHT = PREVIEW_HEIGHT_4;
							break;
						} else if (size.height == PREVIEW_HEIGHT_5) {
							isSupportedPreview = true;
							PREVIEW_HEIGHT = PREVIEW_HEIGHT_5;
							break;
						} else if (size.height == PREVIEW_HEIGHT_6) {
							isSupportedPreview = true;
							PREVIEW_HEIGHT = PREVIEW_HEIGHT_6;
							break;
						}
					} else if (size.width == PREVIEW_WIDTH_2) {
						PREVIEW_WIDTH = PREVIEW_WIDTH_2;
						if (size.height == PREVIEW_HEIGHT_1) {
							isSupportedPreview = true;
							PREVIEW_HEIGHT = PREVIEW_HEIGHT_1;
							break;
						} else if (size.height == PREVIEW_HEIGHT_2) {
							isSupportedPreview = true;
							PREVIEW_HEIGHT = PREVIEW_HEIGHT_2;
							break;
						} else if (size.height == PREVIEW_HEIGHT_3) {
							isSupportedPreview = true;
							PREVIEW_HEIGHT = PREVIEW_HEIGHT_3;
							break;
						} else if (size.height == PREVIEW_HEIGHT_4) {
							isSupportedPreview = true;
							PREVIEW_HEIGHT = PREVIEW_HEIGHT_4;
							break;
						} else if (size.height == PREVIEW_HEIGHT_5) {
							isSupportedPreview = true;
							PREVIEW_HEIGHT = PREVIEW_HEIGHT_5;
							break;
						} else if (size.height == PREVIEW_HEIGHT_6) {
							isSupportedPreview = true;
							PREVIEW_HEIGHT = PREVIEW_HEIGHT_6;
							break;
						}
					} else if (size.width == PREVIEW_WIDTH_3) {
						PREVIEW_WIDTH = PREVIEW_WIDTH_3;
						if (size.height == PREVIEW_HEIGHT_1) {
							isSupportedPreview = true;
							PREVIEW_HEIGHT = PREVIEW_HEIGHT_1;
							break;
						} else if (size.height == PREVIEW_HEIGHT_2) {
							isSupportedPreview = true;
							PREVIEW_HEIGHT = PREVIEW_HEIGHT_2;
							break;
						} else if (size.height == PREVIEW_HEIGHT_3) {
							isSupportedPreview = true;
							PREVIEW_HEIGHT = PREVIEW_HEIGHT_3;
							break;
						} else if (size.height == PREVIEW_HEIGHT_4) {
							isSupportedPreview = true;
							PREVIEW_HEIGHT = PREVIEW_HEIGHT_4;
							break;
						} else if (size.height == PREVIEW_HEIGHT_5) {
							isSupportedPreview = true;
							PREVIEW_HEIGHT = PREVIEW_HEIGHT_5;
							break;
						} else if (size.height == PREVIEW_HEIGHT_6) {
							isSupportedPreview = true;
							PREVIEW_HEIGHT = PREVIEW_HEIGHT_6;
							break;
						}
					} else if (size.width == PREVIEW_WIDTH_4) {
						PREVIEW_WIDTH = PREVIEW_WIDTH_4;
						if (size.height == PREVIEW_HEIGHT_1) {
							isSupportedPreview = true;
							PREVIEW_HEIGHT = PREVIEW_HEIGHT_1;
							break;
						} else if (size.height == PREVIEW_HEIGHT_2) {
							isSupportedPreview = true;
							PREVIEW_HEIGHT = PREVIEW_HEIGHT_2;
							break;
						} else if (size.height == PREVIEW_HEIGHT_3) {
							isSupportedPreview = true;
							PREVIEW_HEIGHT = PREVIEW_HEIGHT_3;
							break;
						} else if (size.height == PREVIEW_HEIGHT_4) {
							isSupportedPreview = true;
							PREVIEW_HEIGHT = PREVIEW_HEIGHT_4;
							break;
						} else if (size.height == PREVIEW_HEIGHT_5) {
							isSupportedPreview = true;
							PREVIEW_HEIGHT = PREVIEW_HEIGHT_5;
							break;
						} else if (size.height == PREVIEW_HEIGHT_6) {
							isSupportedPreview = true;
							PREVIEW_HEIGHT = PREVIEW_HEIGHT_6;
							break;
						}
					}
				}
				// isSupportedPreview becomes true only together with a break. Reaching the else
				// branch therefore means PREVIEW_WIDTH and PREVIEW_HEIGHT hold the pair just
				// found.
				if (!isSupportedPreview) {
					errorCode = SELRARIA_ERROR.CAMERA_SET_INVALID;
				} else {					
					// All settings are collected in params and take effect only at setParameters.
					// If the device rejects any of them, setParameters throws a RuntimeException,
					// which is reported as CAMERA_SET_INVALID and leaves the preview size fields
					// already updated.
					params.setPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
					params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
					// Exact String.equals against Build.MODEL. The one matching model gets an
					// exposure step of -2 plus two raw string keys set through params.set. Every
					// other model gets the lowest exposure compensation the camera reports.
					if (MODEL.INEW_L1_A.equals(CURRENT_MODEL)) {
						params.setExposureCompensation(-2);
						params.set("brightness", "high");
						params.set("contrast", "high");
					}else {
						params.setExposureCompensation(params.getMinExposureCompensation());
					}					
					// Applied on the camera directly, not through params, so it takes effect even
					// if the setParameters call below later throws.
					mCamera.setDisplayOrientation(DISPLAY_ORIENTATION);
					params.setColorEffect(Camera.Parameters.EFFECT_MONO);
					// Torch mode keeps the flash lit for as long as the preview runs; the mono
					// color effect is requested together with it.
					params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					mCamera.setParameters(params);
					errorCode = SELRARIA_ERROR.NONE;
				}
			} else {
				errorCode = SELRARIA_ERROR.CAMERA_SET_INVALID;
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorCode = SELRARIA_ERROR.CAMERA_SET_INVALID;
		}
		return errorCode;
	}

	// Copies only the luminance (Y) plane of the preview frame
	private static void decodeYUV420SP(byte[] luma, byte[] yuv420sp) {
		// Only luma.length bytes are copied, i.e. PREVIEW_WIDTH * PREVIEW_HEIGHT. In an NV21
		// preview frame these are the Y plane, which comes first. For 1280x720 that is 921600
		// bytes of a 1382400-byte frame. A shorter input throws IndexOutOfBoundsException, which
		// callers catch as EXTRACT_JPEG_TO_RAW_EXCEPTION.
		System.arraycopy(yuv420sp, 0, luma, 0, luma.length);
	}
	
	/**
	 * プレビュー画像（YUV）からRAWフォーマットの指紋画像を抽出します。<br>
	 * 画像の方向が未検出の場合は、先に方向を検索します。
	 * 
	 * @param Yuv
	 * @return RAW画像、失敗時はnull
	 */
	@Deprecated	
	public byte[] extractYuvToRaw(byte[] Yuv) {
			// ret starts at 1 so that the search calls below must overwrite it with 0 to count as
			// success.
			int ret = 1;
			if(Yuv == null){
			    errorCode =  SELRARIA_ERROR.EXTRACT_JPEG_TO_RAW_INVALID;
				return null;
			}	
			try {
				// Sized from the static preview size, so initCameraParam must have succeeded
				// first; for 1920x1080 this is 2073600 bytes. With both sizes still 0 the array is
				// empty, and the engine receives a 0x0 image.
				byte[] luma = new byte[PREVIEW_WIDTH * PREVIEW_HEIGHT];
				decodeYUV420SP(luma, Yuv);
				// The search runs only while the static cache holds -1. A failed search returns
				// null and keeps -1, so the next frame searches again. A found direction is reused
				// for every later frame.
				if(dir == -1){ // the preview image direction search
					VirdiSdk.DirectionSearchVo directionSearchVo = virdiSdk. new  DirectionSearchVo();			
					directionSearchVo.src =  luma;
					directionSearchVo.NWidth = PREVIEW_WIDTH;
					directionSearchVo.NHeight = PREVIEW_HEIGHT;	
					ret = virdiSdk.getDirection_search(directionSearchVo);				
					if(ret != 0){
						errorCode = SELRARIA_ERROR.EXTRACT_DIRECTION_SEARCH_FAIL;	
						return null;
					}
					// Cached before the center search runs, so it stays cached even if the center
					// search below fails.
					dir =  directionSearchVo.Flag;
				}		
				VirdiSdk.CenterSearchVo centerSearchVo = virdiSdk.new CenterSearchVo();			
				centerSearchVo.src = luma;
				centerSearchVo.NWidth = PREVIEW_WIDTH;
				centerSearchVo.NHeight = PREVIEW_HEIGHT;
				// FLAG is always 0 here. When getCenter_search returns 0, dst holds the cut-out
				// RAW image that is returned to the caller.
				centerSearchVo.FLAG = 0;
				centerSearchVo.dir = dir;			
				ret = virdiSdk.getCenter_search(centerSearchVo);				
				// Any nonzero engine result gives null with EXTRACT_IMAGE_CENTER_FIND_FAIL. An
				// exception, for example a frame shorter than the luma size, gives
				// EXTRACT_JPEG_TO_RAW_EXCEPTION.
				if (ret == 0) {
					errorCode = SELRARIA_ERROR.NONE;
					return centerSearchVo.dst;
				}else {
					errorCode = SELRARIA_ERROR.EXTRACT_IMAGE_CENTER_FIND_FAIL;					
				}
			}catch (Exception e) {
					e.printStackTrace();
					errorCode = SELRARIA_ERROR.EXTRACT_JPEG_TO_RAW_EXCEPTION;
				}
				return null;
			}
	
	/**
	 * プレビュー画像（YUV）から、指定した方向でRAWフォーマットの指紋画像を抽出します。
	 * 
	 * @param Yuv
	 * @param dir DIRECTION_VERTICAL または DIRECTION_HORIZONTAL
	 * @return RAW画像、失敗時はnull
	 */		
	public byte[] extractYuvToRaw(byte[] Yuv, int dir) {
		// The dir parameter hides the static cache field. This overload therefore neither reads
		// nor updates the cached direction and never runs a direction search; the caller supplies
		// DIRECTION_VERTICAL or DIRECTION_HORIZONTAL.
		int ret = 1;
		if(Yuv == null){
			errorCode =  SELRARIA_ERROR.EXTRACT_JPEG_TO_RAW_INVALID;		   
			return null;
		}	
		try {
			byte[] luma = new byte[PREVIEW_WIDTH * PREVIEW_HEIGHT];
			decodeYUV420SP(luma, Yuv);
		
			// Built through the engine instance, so calling this before init throws a
			// NullPointerException here, reported as EXTRACT_JPEG_TO_RAW_EXCEPTION.
			VirdiSdk.CenterSearchVo centerSearchVo = virdiSdk.new CenterSearchVo();			
			centerSearchVo.src = luma;
			centerSearchVo.NWidth = PREVIEW_WIDTH;
			centerSearchVo.NHeight = PREVIEW_HEIGHT;
			centerSearchVo.FLAG = 0;
			centerSearchVo.dir = dir;			
			ret = virdiSdk.getCenter_search(centerSearchVo);				
			if (ret == 0) {
				errorCode = SELRARIA_ERROR.NONE;
				return centerSearchVo.dst;
			}else {
				errorCode = SELRARIA_ERROR.EXTRACT_IMAGE_CENTER_FIND_FAIL;					
			}
		}catch (Exception e) {
			e.printStackTrace();
			errorCode = SELRARIA_ERROR.EXTRACT_JPEG_TO_RAW_EXCEPTION;
		}
		return null;
	}
	
	/**
	 * RAW画像から指紋テンプレートを抽出します。
	 * 
	 * @param raw
	 * @return テンプレート、例外時はnull
	 */
	public byte[] extractRawToTemplate(byte[] raw) {
		int ret = 1;
		if(raw == null){
		    errorCode =  SELRARIA_ERROR.EXTRACT_RAW_TO_TEMPLATE_INVALID;
			return null;
		}
		try {
			VirdiSdk.FeatureVo featureVo = virdiSdk.new FeatureVo();
			featureVo.pImg = raw;
			// pTmplOut is returned whatever getFeature2Finger reports, so a non-null result alone
			// does not prove success. Callers must check getErrorCode() for NONE, as matchRaw
			// does.
			ret = virdiSdk.getFeature2Finger(featureVo);		
			if(ret == 0){
				errorCode = SELRARIA_ERROR.NONE;
			}else{
				errorCode = SELRARIA_ERROR.EXTRACT_TEMPLATE_FAIL;
			}	
			return featureVo.pTmplOut;		
		} catch (Exception e) {
			e.printStackTrace();
			errorCode = SELRARIA_ERROR.EXTRACT_RAW_TO_TEMPLATE_EXCEPTION;
			return null;
		}
	}
	/**
	 * 指定されたRAW画像（最大5枚）から回転テンプレートを抽出し、
	 * 入力と同じ番号の出力に設定します。
	 * 
	 * @param rotationTemplateData
	 * @return エラーコード
	 */
	public int extractRawsToRotationTemplates(RotationTemplateData rotationTemplateData) {
		// One flag per input slot records which slots were non-null; the output step uses these
		// flags to send each template back to the slot its RAW came from.
		boolean isRotation1 = false;
	    boolean isRotation2 = false;
	    boolean isRotation3 = false;
	    boolean isRotation4 = false;
	    boolean isRotation5 = false;
	    int count = 0;
	    // Non-null RAWs are packed in slot order, with no gaps, before they are handed to the
	    // engine.
	    List<byte[]> rawList = new ArrayList<byte[]>();
		try {
			VirdiSdk.RotateVo rotateVo = virdiSdk.new RotateVo();					
			// A null rotationTemplateData throws a NullPointerException here, which is reported as
			// EXTRACT_RAWS_TO_ROTATION_TEMPLATES_EXCEPTION.
			byte[] raw =  rotationTemplateData.getInRaw();			
			if(raw != null){
				count ++;				
				isRotation1 = true;
				rawList.add(raw);
			}	
			byte[] raw2 =  rotationTemplateData.getInRaw2();			
			if(raw2 != null){
				count ++;				
				isRotation2 = true;
				rawList.add(raw2);
			}
			byte[] raw3 =  rotationTemplateData.getInRaw3();			
			if(raw3 != null){
				count ++;				
				isRotation3 = true;
				rawList.add(raw3);
			}	
			byte[] raw4 =  rotationTemplateData.getInRaw4();			
			if(raw4 != null){
				count ++;				
				isRotation4 = true;
				rawList.add(raw4);
			}	
			byte[] raw5 =  rotationTemplateData.getInRaw5();			
			if(raw5 != null){
				count ++;				
				isRotation5 = true;
				rawList.add(raw5);
			}	
			
			// Fnum tells the engine how many of src1..src5 hold real images. For example, RAWs
			// only in slots 2 and 4 give count 2, with src1 = raw2 and src2 = raw4.
			rotateVo.Fnum = count;									
			if(count != 0){
				
				for(int i = 0; i < count; i++){
					switch (i) {
						case 0:
							rotateVo.src1 = rawList.get(i);
						break;	
						case 1:
							rotateVo.src2 = rawList.get(i);
						break;	
						case 2:
							rotateVo.src3 = rawList.get(i);
						break;	
						case 3:
							rotateVo.src4 = rawList.get(i);
						break;	
						case 4:
							rotateVo.src5 = rawList.get(i);
						break;	
					}
				}
										
				// The src fields beyond count receive empty arrays rather than null before the
				// native call.
				if(rotateVo.src1 == null)
					rotateVo.src1 = new byte[0];
				if(rotateVo.src2 == null)
					rotateVo.src2 = new byte[0];
				if(rotateVo.src3 == null)
					rotateVo.src3 = new byte[0];
				if(rotateVo.src4 == null)
					rotateVo.src4 = new byte[0];
				if(rotateVo.src5 == null)
					rotateVo.src5 = new byte[0];				
														
				// Its return value is not examined. errorCode becomes NONE once the loop below has
				// copied the templates out.
				virdiSdk.getRotate_tepl(rotateVo); 
				
				// Trace for RAWs in slots 2 and 4: i = 0 takes teml1, finds isRotation1 false and
				// isRotation2 true, stores it in outRotationTemplate2 and clears that flag. Then i
				// = 1 takes teml2, skips the cleared flags 2 and 3, and stores it in
				// outRotationTemplate4.
				for(int i = 0; i < count; i++){
					switch (i) {
						case 0:
							// teml1 belongs to the first supplied raw, so it is stored in the
							// output slot of the lowest-numbered non-null input. Each stored
							// slot's flag is cleared, so the next template goes to the next one.
							byte[] template1 = rotateVo.teml1;
							if(isRotation1){
								rotationTemplateData.setOutRotationTemplate(template1);
								isRotation1 = false;
							}else if(isRotation2){
								rotationTemplateData.setOutRotationTemplate2(template1);
								isRotation2 = false;
							}else if(isRotation3){
								rotationTemplateData.setOutRotationTemplate3(template1);
								isRotation3 = false;
							}else if(isRotation4){
								rotationTemplateData.setOutRotationTemplate4(template1);
								isRotation4 = false;
							}else if(isRotation5){
								rotationTemplateData.setOutRotationTemplate5(template1);
								isRotation5 = false;
							}
						break;	
						case 1:
							byte[] template2 = rotateVo.teml2;
							if(isRotation2){
								rotationTemplateData.setOutRotationTemplate2(template2);
								isRotation2 = false;
							}else if(isRotation3){
								rotationTemplateData.setOutRotationTemplate3(template2);
								isRotation3 = false;
							}else if(isRotation4){
								rotationTemplateData.setOutRotationTemplate4(template2);
								isRotation4 = false;
							}else if(isRotation5){
								rotationTemplateData.setOutRotationTemplate5(template2);
								isRotation5 = false;
							}
						break;	
						case 2:
							byte[] template3 = rotateVo.teml3;
							if(isRotation3){
								rotationTemplateData.setOutRotationTemplate3(template3);
								isRotation3 = false;
							}else if(isRotation4){
								rotationTemplateData.setOutRotationTemplate4(template3);
								isRotation4 = false;
							}else if(isRotation5){
								rotationTemplateData.setOutRotationTemplate5(template3);
								isRotation5 = false;
							}
						break;	
						case 3:
							byte[] template4 = rotateVo.teml4;
							if(isRotation4){
								rotationTemplateData.setOutRotationTemplate4(template4);
								isRotation4 = false;
							}else if(isRotation5){
								rotationTemplateData.setOutRotationTemplate5(template4);
								isRotation5 = false;
							}
						break;	
						case 4:
							// Reached only when all five inputs were present and flags 1 to 4 are
							// already cleared, so slot 5 is the only target left.
							byte[] template5 = rotateVo.teml5;
							if(isRotation5){
								rotationTemplateData.setOutRotationTemplate5(template5);
							}
						break;	
					}
				}
				
				errorCode =	SELRARIA_ERROR.NONE;					
							
			}else{
				// All five inputs were null, so the engine is not called and the output fields
				// keep whatever they held before.
				errorCode =	SELRARIA_ERROR.EXTRACT_RAWS_TO_ROTATION_TEMPLATES_INVALID;
			}			 
		} catch (Exception e) {
			e.printStackTrace();
			errorCode =	SELRARIA_ERROR.EXTRACT_RAWS_TO_ROTATION_TEMPLATES_EXCEPTION;
		}
	return errorCode;
	}
	/**
	 * 2つ以上のテンプレートを1つのテンプレートに統合します。
	 * 
	 * @param mergingTemplateData
	 * @return エラーコード
	 */
	public int extractTemplatesToMergingTemplate(MergingTemplateData mergingTemplateData) {
		int ret = 1; 
		int count = 0;
		try {
			VirdiSdk.MergingVo mergingVo = virdiSdk.new MergingVo();
			// Unlike the rotation path, templates keep their slot here. A null input becomes an
			// empty array in the same templ field, so templates in slots 1 and 3 arrive as templ1
			// and templ3 with an empty templ2.
			byte[] template = mergingTemplateData.getInTemplate();			
			if(template != null){
				mergingVo.templ1 = template;
				count ++;
			}else {
				mergingVo.templ1 = new byte[0];
			}			
			byte[] template2 = mergingTemplateData.getInTemplate2();			
			if(template2 != null){
				count ++;
				mergingVo.templ2 = template2;
			}else {
				mergingVo.templ2 = new byte[0];
			}					
			byte[] template3 = mergingTemplateData.getInTemplate3();			
			if(template3 != null){
				count ++;
				mergingVo.templ3 = template3;
			}else {
				mergingVo.templ3 = new byte[0];
			}					
			byte[] template4 = mergingTemplateData.getInTemplate4();			
			if(template4 != null){
				count ++;
				mergingVo.templ4 = template4;
			}else {
				mergingVo.templ4 = new byte[0];
			}					
			byte[] template5 = mergingTemplateData.getInTemplate5();			
			if(template5 != null){
				count ++;
				mergingVo.templ5 = template5;
			}else {
				mergingVo.templ5 = new byte[0];
			}					

		
			// At least two non-null templates are required. With only one, the engine is not
			// called and EXTRACT_TEMPLATE_MERGING_INVALID is returned.
			if(count > 1){
				ret = virdiSdk.getTmp_Merging(mergingVo);
				// Logs the native result at error level on every merge attempt, including
				// successful ones.
				Log.e(TAG, "merging error:"+ret);			
				if(ret == 0){								
					// The output slot is written only when the merge returns 0; on failure it
					// keeps any earlier value.
					mergingTemplateData.setOutMergingTemplate(mergingVo.outtmp);
					errorCode =	SELRARIA_ERROR.NONE;		
				}else{
					errorCode =	SELRARIA_ERROR.EXTRACT_TEMPLATE_MERGING_FAIL;
				}
			}else{
				errorCode =  SELRARIA_ERROR.EXTRACT_TEMPLATE_MERGING_INVALID;				
			}	
					
		} catch (Exception e) {
			e.printStackTrace();
			errorCode =	SELRARIA_ERROR.EXTRACT_TEMPLATES_TO_MERGING_TEMPLATE_EXCEPTION;
		}			
		return errorCode;
	}
	/**
	 * RAW画像をグレースケールのBitmapに変換します。
	 * 
	 * @param inRaw
	 * @return Bitmap、失敗時はnull
	 */
	public Bitmap extractRawToBitmap(byte[] inRaw) {
		Bitmap bm = null;
		try {
			if (inRaw != null) {
				// Assumes a RAW_WIDTH x RAW_HEIGHT image: 240 * 240 = 57600 pixels, 4 bytes each,
				// 230400 bytes. An input longer than 57600 bytes overruns srcbuf and is reported
				// as EXTRACT_RAW_TO_IMAGE_EXCEPTION with null. A shorter one leaves the remaining
				// pixels at zero, which is transparent.
				bm = Bitmap.createBitmap(RAW_WIDTH, RAW_HEIGHT,Bitmap.Config.ARGB_8888);
				ByteBuffer src = ByteBuffer.allocate(RAW_WIDTH * RAW_HEIGHT * 4);
				byte[] srcbuf = src.array();
				
				// Each RAW byte becomes one opaque gray pixel: the same value in the three color
				// bytes and -1, which is 0xFF, as alpha. For example, RAW byte 0x80 gives the
				// pixel bytes 80 80 80 FF.
				for (int i = 0; i < inRaw.length; i++) {
					srcbuf[(i * 4)] = inRaw[i];
					srcbuf[(i * 4) + 1] = inRaw[i];
					srcbuf[(i * 4) + 2] = inRaw[i];
					srcbuf[(i * 4) + 3] = -1;
				}
		
				// copyPixelsFromBuffer reads from the buffer's position. Writes through the
				// backing array never move it, so the copy starts at the first pixel.
				src.position(0);
				bm.copyPixelsFromBuffer(src);
				errorCode = SELRARIA_ERROR.NONE;
				return bm;
			} else {
				errorCode = SELRARIA_ERROR.EXTRACT_RAW_TO_IMAGE_INVALID;
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorCode = SELRARIA_ERROR.EXTRACT_RAW_TO_IMAGE_EXCEPTION;
			bm = null;
		}
		return bm;
	}

	/**
	 * 2つのRAW画像からテンプレートを抽出して照合します。
	 * 
	 * @param matchingRawData
	 * @return エラーコード
	 */
	public int matchRaw(MatchingRawData matchingRawData) {
		int ret = 1;
		try {
			byte[] inTemplateSrc = null;
			byte[] inTemplateDst = null;
			byte[] inRawSrc = matchingRawData.getInRawSrc();
			if(inRawSrc != null){
				// errorCode is static, and extractRawToTemplate sets it on every path, so
				// getErrorCode() here returns that call's outcome. A failure code passes through
				// unchanged instead of becoming a MATCH code; for example, EXTRACT_TEMPLATE_FAIL
				// is returned as 512 + 7 = 519.
				inTemplateSrc =	extractRawToTemplate(inRawSrc);				
				ret = getErrorCode();
				if(ret != 0){
					 errorCode = ret;
					 return  errorCode;
				}	
			}else{
				// A null first image returns before the second is looked at, so the second image's
				// template is never extracted.
				errorCode =	SELRARIA_ERROR.MATCH_RAW_INVALID;
				return  errorCode;
			}
			
			byte[] inRawDst = matchingRawData.getInRawDst();
			if(inRawDst != null){
				inTemplateDst =	extractRawToTemplate(inRawDst);
				ret = getErrorCode();
				if(ret != 0){
					 errorCode = ret;
					 return  errorCode;
				}				
			}else{
				errorCode =	SELRARIA_ERROR.MATCH_RAW_INVALID;
				return  errorCode;
			}
			
			// matchTemplate overwrites errorCode. Any nonzero result from it, including its own
			// INVALID or EXCEPTION codes, is reported from here as MATCH_RAW_FAIL.
			MatchingTemplateData matchingTemplateData = new MatchingTemplateData();
			matchingTemplateData.setInTemplateSrc(inTemplateSrc);
			matchingTemplateData.setInTemplateDst(inTemplateDst);			
			ret = matchTemplate(matchingTemplateData);
			if(ret != 0){
				errorCode =	SELRARIA_ERROR.MATCH_RAW_FAIL;		
			}else{				
				// Score and hit count are copied back into the caller's object only on success.
				matchingRawData.setHitNumber(matchingTemplateData.getHitNumber());
				matchingRawData.setMatchScore(matchingTemplateData.getMatchScore());
				errorCode =	SELRARIA_ERROR.NONE;
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorCode =	SELRARIA_ERROR.MATCH_RAW_EXCEPTION;		
		}
	return  errorCode; 
	}
	/**
	 * 2つのテンプレートを照合します。
	 * 
	 * @param matchingTemplateData
	 * @return エラーコード
	 */
	public int matchTemplate(MatchingTemplateData matchingTemplateData) {
		int ret = 1;
		try {
			VirdiSdk.MatchVo matchVo = virdiSdk.new MatchVo();						
			matchVo.tmplINs = matchingTemplateData.getInTemplateSrc();
			// Both templates must be non-null. Either null returns MATCH_TEMPLATE_INVALID before
			// the engine is called.
			if( matchVo.tmplINs == null){
			    errorCode =  SELRARIA_ERROR.MATCH_TEMPLATE_INVALID;
		 	    return   errorCode;
			} 
			matchVo.tmplINf = matchingTemplateData.getInTemplateDst();	
			if( matchVo.tmplINf == null){
			    errorCode =  SELRARIA_ERROR.MATCH_TEMPLATE_INVALID;
		 	    return   errorCode;
			} 			
			// On a nonzero return, the hit number and score in matchingTemplateData keep their
			// previous values.
			ret = virdiSdk.getMatch2Finger(matchVo);						
			if(ret != 0){
				errorCode =	SELRARIA_ERROR.MATCH_TEMPLATE_FAIL;
			}else{
				matchingTemplateData.setHitNumber(matchVo.nHitNumber);
				matchingTemplateData.setMatchScore(matchVo.iMatchScore);				
				errorCode =	SELRARIA_ERROR.NONE;
			}	
		} catch (Exception e) {
			e.printStackTrace();
			errorCode =	SELRARIA_ERROR.MATCH_TEMPLATE_EXCEPTION;
		}
	return   errorCode;
	}

	/**
	 * 対象テンプレートを、登録済みの複数のテンプレートと照合します。
	 * 
	 * @param matchingTemplatesData
	 * @return エラーコード
	 */
	public int matchTemplate(MatchingTemplatesData matchingTemplatesData) {
		int ret = 1;
		int count = 0;
		try {
			VirdiSdk.MatchFinalVo matchFinalVo = virdiSdk.new MatchFinalVo();						
			// The target template is mandatory. The eleven candidate slots (five templates, five
			// rotation templates, one merged template) map in order onto templ1..templ11. Null
			// candidates become empty arrays, so each candidate keeps its position.
			byte[] targetTemplate = matchingTemplatesData.getInTargetTemplate();
			if(targetTemplate != null){
				matchFinalVo.INTMP = targetTemplate;
			}else{
				errorCode =  SELRARIA_ERROR.MATCH_TEMPLATES_INVALID;
			 	return   errorCode;
			}
			byte[] template = matchingTemplatesData.getInTemplate();			
			if(template != null){
				count ++;
				matchFinalVo.templ1 = template;
			}else {
				matchFinalVo.templ1 = new byte[0];
			}			
			byte[] template2 = matchingTemplatesData.getInTemplate2();			
			if(template2 != null){
				count ++;
				matchFinalVo.templ2 = template2;
			}else {
				matchFinalVo.templ2 = new byte[0];
			}					
			byte[] template3 = matchingTemplatesData.getInTemplate3();			
			if(template3 != null){
				count ++;
				matchFinalVo.templ3 = template3;
			}else {
				matchFinalVo.templ3 = new byte[0];
			}					
			byte[] template4 = matchingTemplatesData.getInTemplate4();			
			if(template4 != null){
				count ++;
				matchFinalVo.templ4 = template4;
			}else {
				matchFinalVo.templ4 = new byte[0];
			}					
			byte[] template5 = matchingTemplatesData.getInTemplate5();			
			if(template5 != null){
				count ++;
				matchFinalVo.templ5 = template5;
			}else {
				matchFinalVo.templ5 = new byte[0];
			}
			byte[] rotationTemplate = matchingTemplatesData.getInRotationTemplate();			
			if(rotationTemplate != null){
				count ++;
				matchFinalVo.templ6 = rotationTemplate;
			}else {
				matchFinalVo.templ6 = new byte[0];
			}					
			byte[] rotationTemplate2 = matchingTemplatesData.getInRotationTemplate2();			
			if(rotationTemplate2 != null){
				count ++;
				matchFinalVo.templ7 = rotationTemplate2;
			}else {
				matchFinalVo.templ7 = new byte[0];
			}					
			byte[] rotationTemplate3 = matchingTemplatesData.getInRotationTemplate3();			
			if(rotationTemplate3 != null){
				count ++;
				matchFinalVo.templ8 = rotationTemplate3;
			}else {
				matchFinalVo.templ8 = new byte[0];
			}					
			byte[] rotationTemplate4 = matchingTemplatesData.getInRotationTemplate4();			
			if(rotationTemplate4 != null){
				count ++;
				matchFinalVo.templ9 = rotationTemplate4;
			}else {
				matchFinalVo.templ9 = new byte[0];
			}					
			byte[] rotationTemplate5 = matchingTemplatesData.getInRotationTemplate5();			
			if(rotationTemplate5 != null){
				count ++;
				matchFinalVo.templ10 = rotationTemplate5;
			}else {
				matchFinalVo.templ10 = new byte[0];
			}				
			byte[] mergingTemplate = matchingTemplatesData.getInMergingTemplate();			
			if(mergingTemplate != null){
				count ++;
				matchFinalVo.templ11 = mergingTemplate;
			}else {
				matchFinalVo.templ11 = new byte[0];
			}

			// At least one of the eleven candidates must be present. For example, a target plus
			// only a merged template gives count 1, and the engine is called.
			if(count == 0){
				errorCode =  SELRARIA_ERROR.MATCH_TEMPLATES_INVALID;
				return   errorCode;
			}else{
				// Only errorCode reports the outcome. matchFinalVo is not read after the call, so
				// no score or hit count is written back to matchingTemplatesData.
				ret = virdiSdk.getMatchFinal(matchFinalVo);
				if(ret != 0){
					errorCode =	SELRARIA_ERROR.MATCH_TEMPLATES_FAIL;
				}else{
					errorCode =	SELRARIA_ERROR.NONE;
				}				
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorCode =	SELRARIA_ERROR.MATCH_TEMPLATES_EXCEPTION;
		}
		return errorCode;
	}

	/**
	 * 2つのRAW画像の重なりを検査します。
	 * 
	 * @param src
	 * @param dst
	 */
	public int overlapRaw(byte[] src, byte[] dst) {
		int ret = 1;
		// Both images must be non-null, otherwise OVERLAP_RAW_INVALID is returned without calling
		// the engine. A zero result from getChk_Overlap becomes NONE, and any other value becomes
		// OVERLAP_RAW_FAIL.
		if(src != null && dst != null){
			try {
				ret = virdiSdk.getChk_Overlap(src, dst);
				if(ret != 0){
					errorCode =  SELRARIA_ERROR.OVERLAP_RAW_FAIL;
				}else{
					errorCode =  SELRARIA_ERROR.NONE;
				}
			} catch (Exception e) {
				e.printStackTrace();
				errorCode =  SELRARIA_ERROR.OVERLAP_RAW_EXCEPTION;
			}
		}else{
			errorCode =  SELRARIA_ERROR.OVERLAP_RAW_INVALID;
		}
		
		return errorCode;
	}
	/**
	 * 指紋判定基準値を設定
	 * 設定した値が9999より大きければ9999を設定し、
	 * 0より小さければ0を設定する。
	 * @param score
	 */
	public void setMatchScore(int score){
		// Clamping example: 12000 becomes 9999 and -5 becomes 0. The method leaves errorCode
		// untouched and catches nothing, so calling it before init throws a NullPointerException.
		if(score > 9999)
			score = 9999;
		else if(score < 0)
			score = 0;		
		virdiSdk.setMatchScore(score);
	}
	/**
	 * 
	 * @return 直前の処理のエラーコード
	 */
	public int getErrorCode() {
		return errorCode;
	}
	//////////////////// API CONSTANT ///////////////////////	
	/**
	 * 機種ごとのモデル名定数のクラス<br>
	 * 現在の機種のモデル名と比較、一致すれば機種別の作業を実行する
	 * 
	 */
	public class MODEL{
		public final static String EXPERIA_Z1_SO_01 = "SO-01";
		public final static String GALAXY_S4_SHV_E33 = "SHV-E33";
		public final static String GALAXY_S4_SHV_E30 = "SHV-E30";
		public final static String GALAXY_S4_GT_I9 = "GT-I9";
		public final static String GALAXY_S4_SC_04 = "SC-04";
		public final static String GALAXY_S4_SCH = "SCH-";
		public final static String SANMSUNG_GALAXY_S4_5 = "SGH-";
		public final static String SANMSUNG_GALAXY_S4_6 = "SPH-";
		public final static String XIAOMI_MI_4C = "MI 4C";
		public final static String XIAOMI_MI_4W = "MI 4W";
		public final static String INEW_800 = "eastaeon82_slwt_cb_kk";		
		public final static String INEW_L1_A = "L1-A";		
		public final static String HUAWEI_P7_L00 = "HUAWEI P7-L00";
		public final static String KONKA_K35 = "KONKA K35";
		public final static String SUGAR_SS129 = "SS129";
		public final static String DOOV_S2x = "DOOV S2x";
		public final static String OPPO_X9007 = "X9007";
		public final static String vivo_X5S_L = "vivo X5S L";
		public final static String XIAOMI_2014011 = "2014011";
		public final static String VEGA_IM_A850K = "IM-A850K";
		public final static String LG_F460 = "LG-F460";
		public final static String GALAXY_TAB_SHW_M305W = "SHW-M305W";
		public final static String GALAXY_TAB_SHW_M380W = "SHW-M380W";
		public final static String MICROMAX_A190 = "Micromax A190";

	
	}
	/**
	 * エラーコード定数クラス<br>
	 * 以下のエラーコード群に属して実行時エラーの原因を識別
	 * 
	 */
	public class SELRARIA_ERROR{
		
		/**
		 * Codes are grouped by base: 0 for init, 256 for camera, 512 for extraction and 768 for
		 * matching, and each code is its base plus a small index. For example,
		 * MATCH_TEMPLATES_FAIL is 768 + 9 = 777. NONE is 0, which matchRaw relies on when it tests
		 * getErrorCode() != 0.
		 */
		public final static int BASE_INIT = 0;
		public final static int BASE_CAMERA = 256;
		public final static int BASE_EXTRACT = 512;
		public final static int BASE_MATCH = 768;
				
		public final static int  NONE = BASE_INIT+0; 			
		public final static int  INIT_EXCEPTION = BASE_INIT+1;
		public final static int  CONSTRUCTOR_INVALID = BASE_INIT+2;		
		
		public final static int CAMERA_SET_EXCEPTION = BASE_CAMERA+1;
		public final static int CAMERA_SET_INVALID = BASE_CAMERA+2;
		
		public final static int EXTRACT_JPEG_TO_RAW_EXCEPTION = BASE_EXTRACT+1;
		public final static int EXTRACT_JPEG_TO_RAW_INVALID = BASE_EXTRACT+2;		
		public final static int EXTRACT_IMAGE_CENTER_FIND_FAIL = BASE_EXTRACT+3;		
		public final static int EXTRACT_VALID_IMAGE_FAIL = BASE_EXTRACT+4;
		public final static int EXTRACT_RAW_TO_TEMPLATE_EXCEPTION = BASE_EXTRACT+5;
		public final static int EXTRACT_RAW_TO_TEMPLATE_INVALID = BASE_EXTRACT+6;
		public final static int EXTRACT_TEMPLATE_FAIL = BASE_EXTRACT+7;
		public final static int EXTRACT_TEMPLATE_QUALITY_FAIL = BASE_EXTRACT+8;	
		public final static int EXTRACT_RAWS_TO_ROTATION_TEMPLATES_EXCEPTION = BASE_EXTRACT+9;
		public final static int EXTRACT_RAWS_TO_ROTATION_TEMPLATES_INVALID = BASE_EXTRACT+10;
		public final static int EXTRACT_RAWS_TO_ROTATION_TEMPLATES_FAIL = BASE_EXTRACT+11;	
		public final static int EXTRACT_TEMPLATES_TO_MERGING_TEMPLATE_EXCEPTION = BASE_EXTRACT+12;
		public final static int EXTRACT_TEMPLATE_MERGING_INVALID = BASE_EXTRACT+13;
		public final static int EXTRACT_TEMPLATE_MERGING_FAIL = BASE_EXTRACT+14;		
		public final static int EXTRACT_RAW_TO_IMAGE_EXCEPTION = BASE_EXTRACT+15;
		public final static int EXTRACT_RAW_TO_IMAGE_INVALID = BASE_EXTRACT+16;
		public final static int EXTRACT_DIRECTION_SEARCH_FAIL = BASE_EXTRACT+17;
		public final static int EXTRACT_DIRECTION_SEARCH_INVALID = BASE_EXTRACT+18;	
		
		public final static int MATCH_RAW_EXCEPTION = BASE_MATCH+1;
		public final static int MATCH_RAW_FAIL = BASE_MATCH+2;
		public final static int MATCH_RAW_INVALID = BASE_MATCH+3;
		public final static int MATCH_TEMPLATE_EXCEPTION = BASE_MATCH+4;
		public final static int MATCH_TEMPLATE_INVALID = BASE_MATCH+5;
		public final static int MATCH_TEMPLATE_FAIL = BASE_MATCH+6;
		public final static int MATCH_TEMPLATES_EXCEPTION = BASE_MATCH+7;
		public final static int MATCH_TEMPLATES_INVALID = BASE_MATCH+8;
		public final static int MATCH_TEMPLATES_FAIL = BASE_MATCH+9;
		public final static int OVERLAP_RAW_EXCEPTION = BASE_MATCH+10;
		public final static int OVERLAP_RAW_INVALID = BASE_MATCH+11;
		public final static int OVERLAP_RAW_FAIL = BASE_MATCH+12;
		
	}	
		
	/**
	 * Holds up to five input RAWs and five output rotation templates.
	 * extractRawsToRotationTemplates writes each template to the output with the same number as
	 * its RAW and leaves the other outputs untouched. Like the other holders, it is a non-static
	 * inner class, so code outside must create it through an instance, e.g. bsp.new
	 * RotationTemplateData().
	 */
	public class RotationTemplateData{
		private byte[] inRaw;
		private byte[] inRaw2;
		private byte[] inRaw3;
		private byte[] inRaw4;
		private byte[] inRaw5;
		private byte[] outRotationTemplate;		
		private byte[] outRotationTemplate2;
		private byte[] outRotationTemplate3;
		private byte[] outRotationTemplate4;
		private byte[] outRotationTemplate5;
		public byte[] getInRaw() {
			return inRaw;
		}
		public void setInRaw(byte[] inRaw) {
			this.inRaw = inRaw;
		}
		public byte[] getInRaw2() {
			return inRaw2;
		}
		public void setInRaw2(byte[] inRaw2) {
			this.inRaw2 = inRaw2;
		}
		public byte[] getInRaw3() {
			return inRaw3;
		}
		public void setInRaw3(byte[] inRaw3) {
			this.inRaw3 = inRaw3;
		}
		public byte[] getInRaw4() {
			return inRaw4;
		}
		public void setInRaw4(byte[] inRaw4) {
			this.inRaw4 = inRaw4;
		}
		public byte[] getInRaw5() {
			return inRaw5;
		}
		public void setInRaw5(byte[] inRaw5) {
			this.inRaw5 = inRaw5;
		}
		public byte[] getOutRotationTemplate() {
			return outRotationTemplate;
		}
		public void setOutRotationTemplate(byte[] outRotationTemplate) {
			this.outRotationTemplate = outRotationTemplate;
		}
		public byte[] getOutRotationTemplate2() {
			return outRotationTemplate2;
		}
		public void setOutRotationTemplate2(byte[] outRotationTemplate2) {
			this.outRotationTemplate2 = outRotationTemplate2;
		}
		public byte[] getOutRotationTemplate3() {
			return outRotationTemplate3;
		}
		public void setOutRotationTemplate3(byte[] outRotationTemplate3) {
			this.outRotationTemplate3 = outRotationTemplate3;
		}
		public byte[] getOutRotationTemplate4() {
			return outRotationTemplate4;
		}
		public void setOutRotationTemplate4(byte[] outRotationTemplate4) {
			this.outRotationTemplate4 = outRotationTemplate4;
		}
		public byte[] getOutRotationTemplate5() {
			return outRotationTemplate5;
		}
		public void setOutRotationTemplate5(byte[] outRotationTemplate5) {
			this.outRotationTemplate5 = outRotationTemplate5;
		}		
	}	
	
	/**
	 * Holds five input templates and one merged output. At least two inputs must be set, and
	 * outMergingTemplate is written only when the engine merge returns 0.
	 */
	public class MergingTemplateData{
		private byte[] inTemplate;
		private byte[] inTemplate2;
		private byte[] inTemplate3;
		private byte[] inTemplate4;
		private byte[] inTemplate5;
		private byte[] outMergingTemplate;
				
		public byte[] getInTemplate() {
			return inTemplate;
		}
		public void setInTemplate(byte[] inTemplate) {
			this.inTemplate = inTemplate;
		}
		public byte[] getInTemplate2() {
			return inTemplate2;
		}
		public void setInTemplate2(byte[] inTemplate2) {
			this.inTemplate2 = inTemplate2;
		}
		public byte[] getInTemplate3() {
			return inTemplate3;
		}
		public void setInTemplate3(byte[] inTemplate3) {
			this.inTemplate3 = inTemplate3;
		}
		public byte[] getInTemplate4() {
			return inTemplate4;
		}
		public void setInTemplate4(byte[] inTemplate4) {
			this.inTemplate4 = inTemplate4;
		}
		public byte[] getInTemplate5() {
			return inTemplate5;
		}
		public void setInTemplate5(byte[] inTemplate5) {
			this.inTemplate5 = inTemplate5;
		}
		public byte[] getOutMergingTemplate() {
			return outMergingTemplate;
		}
		public void setOutMergingTemplate(byte[] outMergingTemplate) {
			this.outMergingTemplate = outMergingTemplate;
		}
	}
	
	/**
	 * Receives the version numbers 1 and 5 from init, but only when the caller passes a non-null
	 * object.
	 */
	public class InfoData{
		private int majorVersion;
		private int minorVersion;
		public int getMajorVersion() {
			return majorVersion;
		}
		public void setMajorVersion(int majorVersion) {
			this.majorVersion = majorVersion;
		}
		public int getMinorVersion() {
			return minorVersion;
		}
		public void setMinorVersion(int minorVersion) {
			this.minorVersion = minorVersion;
		}
	}
	/**
	 * matchRaw reads the two RAW images from here and, only on success, fills matchScore and
	 * hitNumber. On a fresh object both stay at the int default of 0 until then.
	 */
	public class MatchingRawData{
		
		private byte[] inRawSrc;
		private byte[] inRawDst;
		private int matchScore;
		private int hitNumber;
		public byte[] getInRawSrc() {
			return inRawSrc;
		}
		public void setInRawSrc(byte[] inRawSrc) {
			this.inRawSrc = inRawSrc;
		}
		public byte[] getInRawDst() {
			return inRawDst;
		}
		public void setInRawDst(byte[] inRawDst) {
			this.inRawDst = inRawDst;
		}
		public int getMatchScore() {
			return matchScore;
		}
		public void setMatchScore(int matchScore) {
			this.matchScore = matchScore;
		}
		public int getHitNumber() {
			return hitNumber;
		}
		public void setHitNumber(int hitNumber) {
			this.hitNumber = hitNumber;
		}
		
	}
	/**
	 * Used directly by matchTemplate and created internally by matchRaw. Score and hit count are
	 * written only after the engine returns 0.
	 */
	public class MatchingTemplateData{
		
		private byte[] inTemplateSrc;
		private byte[] inTemplateDst;
		private int matchScore;
		private int hitNumber;
		public byte[] getInTemplateSrc() {
			return inTemplateSrc;
		}
		public void setInTemplateSrc(byte[] inTemplateSrc) {
			this.inTemplateSrc = inTemplateSrc;
		}
		public byte[] getInTemplateDst() {
			return inTemplateDst;
		}
		public void setInTemplateDst(byte[] inTemplateDst) {
			this.inTemplateDst = inTemplateDst;
		}
		public int getMatchScore() {
			return matchScore;
		}
		public void setMatchScore(int matchScore) {
			this.matchScore = matchScore;
		}
		public int getHitNumber() {
			 return hitNumber;
		}
		public void setHitNumber(int hitNumber) {
			this.hitNumber = hitNumber;
		}		
	}
	/**
	 * inTargetTemplate is required, and at least one of the other eleven fields must be set.
	 * matchTemplate reads this object but never writes anything back into it.
	 */
	public class MatchingTemplatesData{
		private byte[] inTargetTemplate;
		private byte[] inTemplate;
		private byte[] inTemplate2;
		private byte[] inTemplate3;
		private byte[] inTemplate4;
		private byte[] inTemplate5;		
		private byte[] inRotationTemplate;
		private byte[] inRotationTemplate2;
		private byte[] inRotationTemplate3;
		private byte[] inRotationTemplate4;
		private byte[] inRotationTemplate5;
		private byte[] inMergingTemplate;
		
		public byte[] getInTargetTemplate() {
			return inTargetTemplate;
		}
		public void setInTargetTemplate(byte[] inTargetTemplate) {
			this.inTargetTemplate = inTargetTemplate;
		}
		public byte[] getInTemplate() {
			return inTemplate;
		}
		public void setInTemplate(byte[] inTemplate) {
			this.inTemplate = inTemplate;
		}
		public byte[] getInTemplate2() {
			return inTemplate2;
		}
		public void setInTemplate2(byte[] inTemplate2) {
			this.inTemplate2 = inTemplate2;
		}
		public byte[] getInTemplate3() {
			return inTemplate3;
		}
		public void setInTemplate3(byte[] inTemplate3) {
			this.inTemplate3 = inTemplate3;
		}
		public byte[] getInTemplate4() {
			return inTemplate4;
		}
		public void setInTemplate4(byte[] inTemplate4) {
			this.inTemplate4 = inTemplate4;
		}
		public byte[] getInTemplate5() {
			return inTemplate5;
		}
		public void setInTemplate5(byte[] inTemplate5) {
			this.inTemplate5 = inTemplate5;
		}		
		public byte[] getInRotationTemplate() {
			return inRotationTemplate;
		}
		public void setInRotationTemplate(byte[] inRotationTemplate) {
			this.inRotationTemplate = inRotationTemplate;
		}		
		
		public byte[] getInRotationTemplate2() {
			return inRotationTemplate2;
		}
		public void setInRotationTemplate2(byte[] inRotationTemplate2) {
			this.inRotationTemplate2 = inRotationTemplate2;
		}
		public byte[] getInRotationTemplate3() {
			return inRotationTemplate3;
		}
		public void setInRotationTemplate3(byte[] inRotationTemplate3) {
			this.inRotationTemplate3 = inRotationTemplate3;
		}
		public byte[] getInRotationTemplate4() {
			return inRotationTemplate4;
		}
		public void setInRotationTemplate4(byte[] inRotationTemplate4) {
			this.inRotationTemplate4 = inRotationTemplate4;
		}
		public byte[] getInRotationTemplate5() {
			return inRotationTemplate5;
		}
		public void setInRotationTemplate5(byte[] inRotationTemplate5) {
			this.inRotationTemplate5 = inRotationTemplate5;
		}
		public byte[] getInMergingTemplate() {
			return inMergingTemplate;
		}
		public void setInMergingTemplate(byte[] inMergingTemplate) {
			this.inMergingTemplate = inMergingTemplate;
		}
	}
	
	///////////////////END API CONSTANT ////////////////////////
	
	
	///////////////// TEST CODE ////////////////////////
	public final static String FILE_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+"/DEMO/";
	/**
	 * FILE_PATH is computed once when the class loads, from the public Downloads directory plus
	 * DEMO/. The RAW/ and TMP/ paths are subfolders of it.
	 */
	public final static String FILE_PATH_RAW = FILE_PATH+"RAW/";
	public final static String FILE_PATH_TMP = FILE_PATH+"TMP/";
	
	/**
	 * Creates filePath with its parents when missing, replaces any existing file of the same name,
	 * writes all of data, then asks the media scanner to index the new file using mContext.
	 * IOExceptions are printed, not thrown, so a caller cannot tell whether the write succeeded.
	 */
	private static void saveExternalFile(String filePath, String fileName, byte[] data) {
		BufferedOutputStream bufferedOutputStream = null;
		try {		
			File tempFile = new File(filePath,"");
			if (!tempFile.exists()) {
				tempFile.mkdirs();
			}			
			File file = new File(tempFile.getPath(), fileName);
			if (file.exists()) {
				file.delete();
			}
			
			bufferedOutputStream = new
			BufferedOutputStream(new FileOutputStream(file));
			bufferedOutputStream.write(data);
			bufferedOutputStream.flush();
			if (file != null) {
				MediaScannerConnection.scanFile(mContext, new String[] { file.toString() }, null,
				new MediaScannerConnection.OnScanCompletedListener() {
				public void onScanCompleted(String path, Uri uri) {
				}
				});
			}
		} catch (IOException e) {
		e.printStackTrace();
		} finally {
		// Closed in finally, so the stream is released whether or not the write threw.
		if (bufferedOutputStream != null) {
			try {
				bufferedOutputStream.close();
				bufferedOutputStream = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	}
	/**
	 * Looks only in FILE_PATH itself, not in its RAW/ or TMP/ subfolders, and returns null when
	 * that folder or the file is missing.
	 */
	private static byte[] loadExternalFile(String fileName) {
		BufferedInputStream bufferedInputStream = null;
		byte[] effectByte = null;
		try {
			File tempFile = new File(FILE_PATH,"");
			if (!tempFile.exists()) {
				return null;
			}			
			File file = new File(tempFile.getPath(), fileName);
			if (!file.exists()) {
				return null;
			}
			bufferedInputStream = new
			BufferedInputStream(new FileInputStream(file));
			byte[] buf = new byte[1024];
			int tmp = 0;
			int cnt = 0;
			// The result array is sized from available() when the stream opens. Each read copies
			// at most 1024 bytes into it at offset tmp, so a 2500-byte file takes at least three
			// reads.
			effectByte = new byte[bufferedInputStream.available()];
			while ((cnt = bufferedInputStream.read(buf, 0, buf.length)) != -1) {
				System.arraycopy(buf, 0, effectByte, tmp, cnt);
				tmp += cnt;
				}
			return effectByte;
			} catch (IOException e) {
			e.printStackTrace();
			} finally {
				if (bufferedInputStream != null) {
				try {
				bufferedInputStream.close();
				bufferedInputStream = null;
				} catch (IOException e) {
				e.printStackTrace();
				}
			}
			}
		// Reached only after an IOException; returns whatever effectByte holds at that point, or
		// null if the failure came before it was allocated.
		return effectByte;
		}	
}
