/*
 * Shares game content to WeChat through the WeChat SDK, either as a web page card with the bundled
 * icon as thumbnail or as a captured image with a shrunken thumbnail. init must run first to
 * create mApi, and share refuses to proceed while it is null or WeChat is not installed. share
 * stores the listener and message in fields that the later WeChat callback, passed in through
 * handleIntent, reads in onResp. onResp also deletes the temporary PNG named in mTempImageName, so
 * only the most recent share is tracked at a time.
 */
package com.meltavex.memeda2.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.meltavex.memeda2.Memeda2Application;
import com.meltavex.memeda2.utils.ResourcesParser;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WeChatSocial implements SocialPlatform {
	/**
	 * wechat thumb image limit 32kb
	 */
	private static final int LIMIT_WEB_IMAGE_SIZE = 32768;
	/**
	 * wechat image limit 10M
	 */
	private static final int LIMIT_IMAGE_SIZE = 10485760;
	private static final String TAG = WeChatSocial.class.getName();

	/**
	 * The holder is loaded on the first getInstance call, so the JVM creates the single instance
	 * lazily and only once.
	 */
	private static class WeChatSocialHolder {
		public static final WeChatSocial platform = new WeChatSocial();
	}

	private IWXAPI mApi;
	private RenrenSocialSDK.ShareListener mListener;
	/**
	 * Set by share and read again in onResp, which reports under this message's platform.
	 */
	private ShareMessage mMessage;
	/**
	 * Base name, in current millis, of the last image written by saveBitmap.
	 */
	private String mTempImageName;
	
	private WeChatSocial() {
	}

	public static WeChatSocial getInstance() {
		return WeChatSocialHolder.platform;
	}

	@Override
	public void init(Activity activity, String appId, String apiKey, String secretKey) {
		mApi = WXAPIFactory.createWXAPI(activity, appId, false);
	}
	
	/**
	 * There is no need to authorize when share to WeChat.
	 */
	@Override
	public void authorize(Activity activity, RenrenSocialSDK.AuthListener listener) {
	}

	@Override
	public void share(Activity activity, ShareMessage msg, RenrenSocialSDK.ShareListener listener) {
		// 先初始化微信
		if(mApi==null){
			Log.d(TAG,"先初始化微信");
			return;
		}
		//判断是否安装微信客户端
		if (!mApi.isWXAppInstalled()) {
			Toast.makeText(UnityPlayer.currentActivity, "本机未发现微信客户端，请先下载",
					Toast.LENGTH_SHORT).show();
			return;
		}
		mListener = listener;
		this.mMessage = msg;
		// The Wechat platform always gets a web page card; for any other platform imageUrl must be
		// non-null, and the value icon also picks the card, while anything else is read as an
		// image file path.
		if (msg.platform == PlatformType.Wechat) {
			shareWebPage();
		} else if (msg.imageUrl.equals("icon")) {
			shareWebPage();
		} else {
			shareScreenCap(activity);
		}
	}

	private void shareWebPage() {
		Bitmap thumb = null;
		try {
			InputStream icon = UnityPlayer.currentActivity.getAssets().open("icon.png");
			thumb = BitmapFactory.decodeStream(icon);
			icon.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (thumb == null) {
			// A missing or undecodable asset icon is reported as -1 before anything is sent to
			// WeChat.
			mListener.onShare(mMessage.platform,-1,"");
			return;
		}

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "http://share.example";
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = mMessage.description;
		msg.description = mMessage.description;
		msg.setThumbImage(thumb);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current millis serves as the transaction id tagging this request.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// Wechat goes to a chat session; every other platform goes to the timeline.
		req.scene = mMessage.platform == PlatformType.Wechat ?
				SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		mApi.sendReq(req);
	}


	private void shareScreenCap(Activity activity) {
		Bitmap screenCap = getShareBitMap(activity);
		if (screenCap == null) {
			mListener.onShare(mMessage.platform,-1,"");
			return;
		}
		// The first pass keeps the full image under the 10 MB limit before it is written to disk.
		screenCap = zoomImage(screenCap, false);
		WXImageObject imgObj = new WXImageObject();
		// WeChat is given the file path, not the pixels, so the file must stay until onResp
		// deletes it.
		imgObj.imagePath = saveBitmap(activity,screenCap);
		if (imgObj.imagePath == null) {
			mListener.onShare(mMessage.platform,-1,"");
			return;
		}
		
		WXMediaMessage msg = new WXMediaMessage(imgObj);
		msg.title = "么么答2";
		msg.description = mMessage.description;

		// The thumbnail is shrunk again from the already limited image, down to the 32 KB limit.
		screenCap = zoomImage(screenCap, true);
		msg.setThumbImage(screenCap);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		req.scene = mMessage.platform == PlatformType.Wechat ?
				SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
		mApi.sendReq(req);
	}
	
	private String saveBitmap(Activity activity, Bitmap bitmap) {
		// The current millis is kept so onResp can find and delete the same file. Null when
		// writing failed.
		mTempImageName=String.valueOf(System.currentTimeMillis());
		File f = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), mTempImageName+".png");
		try {
			FileOutputStream out = new FileOutputStream(f);
			try {
				// The quality value 90 has no effect for PNG, which is lossless; if compress
				// returns false, the stream is still closed and null is returned.
				if (bitmap.compress(Bitmap.CompressFormat.PNG, 90, out)) {
					out.flush();
					return f.getAbsolutePath();
				}
			} finally {
				out.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void handleIntent(Intent intent,IWXAPIEventHandler homeActity) {
		mApi.handleIntent(intent,homeActity);
	}

	public void onResp(BaseResp resp) {
		// The file path is rebuilt from mTempImageName, so it names the image written by the most
		// recent saveBitmap call.
		File f = new File(Memeda2Application.mApplication.getExternalFilesDir(Environment.DIRECTORY_PICTURES), mTempImageName+".png");
		if(f.exists()){
			f.delete();
		}
		
		if(mListener!=null){			
			// Cancel gives -2 and ok 0; denied and every other failure give -1 with errStr.
			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				mListener.onShare(mMessage.platform,-2,"");
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				mListener.onShare(mMessage.platform, -1, resp.errStr);
				break;
			case BaseResp.ErrCode.ERR_OK:
				mListener.onShare(mMessage.platform, 0,"");
				break;
			default:
				mListener.onShare(mMessage.platform, -1, resp.errStr);
				break;
			}
			// Cleared so that a later response without a new share reports nothing.
			mListener = null;
		}
	}
	
	private Bitmap getShareBitMap(Activity activity){
		Bitmap result = null;
		// With a logo, the share_logo layout, showing the description, is drawn over the decoded
		// image; otherwise the file is decoded alone.
		if(mMessage.isNeedLogo){
			int share_layout = ResourcesParser.getInstance(activity).getLayoutId("share_logo");
			LayoutInflater inflater = LayoutInflater.from(UnityPlayer.currentActivity);
			View view = inflater.inflate(share_layout, null);
			int share_text = ResourcesParser.getInstance(activity).getControlId("share_text");
			TextView textView = (TextView) view.findViewById(share_text);
			textView.setText(mMessage.description);
			
			DisplayMetrics dm = new DisplayMetrics();
			UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			// EXACTLY specs force the detached view to the full screen size, since it has no
			// parent to measure it.
			int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY);
			int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY);
			
			view.measure(widthMeasureSpec, heightMeasureSpec);
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
			view.buildDrawingCache();
			Bitmap bitmap = view.getDrawingCache();
			// If the file cannot be decoded, cap is null and mergeImage returns null, which
			// shareScreenCap reports as -1.
			Bitmap cap = BitmapFactory.decodeFile(mMessage.imageUrl);
			result = mergeImage(cap, bitmap);
		}else{
			result = BitmapFactory.decodeFile(mMessage.imageUrl);
		}
		return result;
	}
	
	private Bitmap mergeImage(Bitmap frist,Bitmap second){
		Bitmap result = null;
		if(frist==null){
			return result;
		}
		int width = frist.getWidth();
		int height = frist.getHeight();
		// The result takes the first bitmap's size; the second is drawn at the top-left and
		// clipped to that size.
		result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(frist, 0,0, null);
		if(second!=null){
			canvas.drawBitmap(second, 0, 0, null);
		}		
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return result;
	}

	private Bitmap zoomImage(Bitmap bitmap, boolean createForThumb) {
		int limitSize;
		if (createForThumb) {
			limitSize = LIMIT_WEB_IMAGE_SIZE;
		} else {
			limitSize = LIMIT_IMAGE_SIZE;
		}
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 85, bao);
		int size = bao.toByteArray().length;
		if (size > limitSize) {
			// The square root spreads the byte ratio over both sides, so the pixel count shrinks
			// by about that ratio. Example: 131072 bytes against the 32768 thumb limit gives a
			// ratio of 0.25, so the scale is 0.5, halving each side.
			float scale = (float) Math.sqrt((float) limitSize / size);
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			Bitmap resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
			bao.reset();

			resultBitmap.compress(Bitmap.CompressFormat.PNG, 85, bao);
			// If one estimate is not enough, each pass shrinks both sides by a further 10% and
			// compresses again until the bytes fit.
			while (bao.toByteArray().length > limitSize) {
				System.out.println(bao.toByteArray().length);
				matrix.setScale(0.9f, 0.9f);
				resultBitmap = Bitmap.createBitmap(resultBitmap, 0, 0,
						resultBitmap.getWidth(), resultBitmap.getHeight(), matrix,
						true);

				bao.reset();
				resultBitmap.compress(Bitmap.CompressFormat.PNG, 85, bao);
			}
			return resultBitmap;
		}else{
			// An image already within the limit is returned unchanged, not copied.
			return bitmap;
		}
	}
}
