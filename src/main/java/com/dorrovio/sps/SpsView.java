package com.dorrovio.sps;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrovio.sps.util.Functions;
import com.dorrovio.sps.util.SpsGlobalVariables;
import com.dorrovio.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sps view component, based on SpsLib
 */
public class SpsView extends RelativeLayout {

	private final String logTag = "SpsLib - SpsView";

	private RelativeLayout adView = null;
	private ViewGroup.LayoutParams layoutParams;

	private SpsGlobalVariables globalVariables;

	private boolean autoLoad = false;
	private int creativeWidth = 0;
	private int creativeHeight = 0;
	private String spsSize;

	// parent library used to request ads and fill the SpsView's
	private SpsLib spsLib;

	// close receiver registered only when SpsView called autoLoad (start lib from layout)
	private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only broadcasts whose extra1 matches this view's session are handled, so a close
			// sent for another SpsView's session is ignored here.
			if (intent.getStringExtra("extra1").equals(globalVariables.getSessionMd())) {
				Logger.i(logTag, "SpsView broadcastCloseLib: " + globalVariables.getSessionMd());
			}
		}
	};

	public SpsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor no SpsLib is created and only a placeholder is drawn, so spsLib and
		// globalVariables stay null there.
		if (!isInEditMode()) {
			readAttributes(context, attrs);
		} else {
			addPlaceholderView(context);
		}
	}

	public SpsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			readAttributes(context, attrs);
		} else {
			addPlaceholderView(context);
		}
	}

	public SpsView(Context context) {
		super(context);
		if (!isInEditMode()) {
			readAttributes(context, null);
		} else {
			addPlaceholderView(context);
		}
	}

	/**
	 * Set a basic listener for the lib's events
	 */
	private void setupInternalListener() {
		SpsListener listener = new SpsListener() {

			@Override
			public void onActionCloseButton() {
				Logger.i(logTag, "Internal listener onActionCloseButton");
			}

			@Override
			public void onActionShow() {
				Logger.i(logTag, "Internal listener onActionShow");
			}

			@Override
			public void onActionUrlOpen(String actionUrl) {
				Logger.i(logTag, "Internal listener onActionUrlOpen, url: " + actionUrl);
			}

			@Override
			public void onActive() {
				Logger.i(logTag, "Internal listener onActive");
			}

			@Override
			public void onAdClose() {
				Logger.i(logTag, "Internal listener onAdClose");
			}

			@Override
			public void onAdNotShow() {
				Logger.i(logTag, "Internal listener onAdNotShow");
				unregisterCloseReceiver();
			}

			@Override
			public void onAdNotShow(JSONObject errors) {
				Logger.i(logTag, "Internal listener onAdNotShow, errors: " + errors.toString());
				unregisterCloseReceiver();
			}

			@Override
			public void onAdReadyToShow(String bannerType) {
				Logger.i(logTag, "Internal listener onAdReadyToShow, bannerType: " + bannerType);
				// The layout is resized to the creative size before the ad view is added.
				// showAdOnView may return null, or the view a previous call already added, and
				// addAdView then adds nothing.
				applyLayoutSize();
				adView = spsLib.showAdOnView();
				addAdView();
			}

			@Override
			public void onAdShow() {
				Logger.i(logTag, "Internal listener onAdShow");
			}

			@Override
			public void onError(String errors) {
				Logger.i(logTag, "Internal listener onError, error: " + errors);
			}

			@Override
			public void onInactive() {
				Logger.i(logTag, "Internal listener onInactive");
				unregisterCloseReceiver();
			}

			@Override
			public void onIsGoingToShowAd(boolean isGoingToShowAd) {
				Logger.i(logTag, "Internal listener onIsGoingToShowAd: " + isGoingToShowAd);
			}

			@Override
			public void onLibClose() {
				Logger.i(logTag, "Internal listener onLibClose");
				// A lib close event shuts down the SpsLib instance owned by this view.
				spsLib.closeSps();
			}

			@Override
			public void onLibStart() {
				Logger.i(logTag, "Internal listener onLibStart");
			}

			@Override
			public void onPresentScreenAd() {
				Logger.i(logTag, "Internal listener onPresentScreenAd");
			}
		};
		globalVariables.setInternalListener(listener);
	}

	@SuppressLint("SetTextI18n")
	private void addPlaceholderView(final Context context) {
		RelativeLayout internalDefaultContainer = new RelativeLayout(context);
		// The editor placeholder is a full-width box, 50 dp high, with an orange border and
		// centred label.
		internalDefaultContainer.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, Functions.convertirDipEnPixels(50, context)));

		addView(internalDefaultContainer);

		GradientDrawable gd = new GradientDrawable();
		gd.setColor(Color.parseColor("#FFFFFF")); // Changes this drawable to use a single color instead of a gradient
		gd.setStroke(Functions.convertirDipEnPixels(1, context), Color.parseColor("#f08717"));

		// setBackground is only available from JELLY_BEAN; earlier versions use
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			setBackground(gd);
		else setBackgroundDrawable(gd);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		TextView textDefault = new TextView(context);
		textDefault.setText("Placeholder AD");
		textDefault.setTypeface(null, Typeface.BOLD);
		textDefault.setTextColor(Color.parseColor("#f08717"));
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		textDefault.setLayoutParams(lp);
		internalDefaultContainer.addView(textDefault);
	}

	/**
	 * Read library's attributes from xml
	 *
	 * @param context view context
	 * @param attrs xml attributes for the lib
	 */
	private void readAttributes(Context context, AttributeSet attrs) {
		// Create instance of Sps lib
		spsLib = new SpsLib(context);
		globalVariables = spsLib.getGlobalVariables();

		if (attrs != null) {
			for (int i = 0; i < attrs.getAttributeCount(); ++i) {
				// This is 0 when the attribute holds a literal value instead of a resource
				// reference. Each hash and user attribute below either resolves the resource or
				// uses the literal text.
				int stringResource = attrs.getAttributeResourceValue(i, 0);

				if (attrs.getAttributeName(i).equals("spsAppHash")) {
					if (stringResource != 0) {
						spsLib.setAppHash(context.getResources().getString(stringResource));
					} else {
						spsLib.setAppHash(attrs.getAttributeValue(i));
					}
				}

				if (attrs.getAttributeName(i).equals("spsAppSpaceHash")) {
					if (stringResource != 0) {
						spsLib.setAppSpaceHash(context.getResources().getString(stringResource));
					} else {
						spsLib.setAppSpaceHash(attrs.getAttributeValue(i));
					}
				}

				if (attrs.getAttributeName(i).equals("spsUserName")) {
					if (stringResource != 0) {
						spsLib.setUserName(context.getResources().getString(stringResource));
					} else {
						spsLib.setUserName(attrs.getAttributeValue(i));
					}
				}

				if (attrs.getAttributeName(i).equals("spsUserSurnames")) {
					if (stringResource != 0) {
						spsLib.setUserSurnames(context.getResources().getString(stringResource));
					} else {
						spsLib.setUserSurnames(attrs.getAttributeValue(i));
					}
				}

				if (attrs.getAttributeName(i).equals("spsUserEmail")) {
					if (stringResource != 0) {
						spsLib.setUserEmail(context.getResources().getString(stringResource));
					} else {
						spsLib.setUserEmail(attrs.getAttributeValue(i));
					}
				}

				if (attrs.getAttributeName(i).equals("spsPhoneNumber")) {
					if (stringResource != 0) {
						spsLib.setPhoneNumber(context.getResources().getString(stringResource));
					} else {
						spsLib.setPhoneNumber(attrs.getAttributeValue(i));
					}
				}

				if (attrs.getAttributeName(i).equals("spsSize")) {
					spsSize = attrs.getAttributeValue(i);
				}

				if (attrs.getAttributeName(i).equals("spsLoadSps")) {
					Logger.d(logTag, "Loading library from spsLoadSps");
					// Loading starts only if spsLoadSps is true; otherwise it waits for loadSps().
					autoLoad = attrs.getAttributeBooleanValue(i, false);
				}

				if (attrs.getAttributeName(i).equals("spsAdCreIdSent")) {
					spsLib.setSentAdCreId(attrs.getAttributeIntValue(i, 0));
				}
			}
		}

		// The internal listener must be set before startLoading, because a load can end in
		// onAdReadyToShow, which adds the ad to this view.
		setupInternalListener();

		startLoading();
	}

	private void notifyAdNotShow(String errorMessage) {
		// The JSONArray(Object) constructor only exists from KITKAT on. Older versions get the
		// onAdNotShow overload without an error payload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			String[] array = {errorMessage};
			try {
				JSONArray errs = new JSONArray(array);
				JSONObject errorsBySpace = new JSONObject();
				// Errors are keyed by the app space hash, giving a payload like {"<spaceHash>":
				// ["Banner size exceeds sreen dimensions"]}.
				errorsBySpace.put(globalVariables.getAppSpaceHash(), errs);
				if (globalVariables.getListener() != null) {
					globalVariables.getListener().onAdNotShow(errorsBySpace);
				}
				if (globalVariables.getInternalListener() != null) {
					globalVariables.getInternalListener().onAdNotShow(errorsBySpace);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			if (globalVariables.getListener() != null) {
				globalVariables.getListener().onAdNotShow();
			}
			if (globalVariables.getInternalListener() != null) {
				globalVariables.getInternalListener().onAdNotShow();
			}
		}
	}

	private void startLoading() {
		if (autoLoad) {
			// The close receiver is registered before the lib is started. It is unregistered on
			// onAdNotShow, onInactive or detach.
			LocalBroadcastManager.getInstance(getContext()).registerReceiver(closeReceiver, new IntentFilter("spsCloseLib"));
			spsLib.fromLayout(true);
			// getReady runs only when checkSpsSize accepts the size. An invalid size never reaches
			// the ad request.
			if (checkSpsSize()) {
				spsLib.getReady();
			}
		}
	}

	private void addAdView() {
		if (adView != null && adView.getParent() == null) {
			addView(adView);
		}
	}

	private boolean checkSpsSize() {
		// These layout params are null while the view has no parent (a view inflated with
		// spsLoadSps gets here from its constructor); applyLayoutSize reads them again.
		layoutParams = getLayoutParams();
		int error = 0;
		String errorString = null;
		// A missing size or "INTERSTITIAL" selects interstitial mode. The creative dimensions are
		// left as they are, 0x0 unless set earlier, and are still passed on.
		if (spsSize == null || spsSize.equalsIgnoreCase("INTERSTITIAL")) {
			globalVariables.setIntersial(1);
		} else {
			int[] sizes = Functions.getSpsSize(spsSize);
			creativeWidth = sizes[0];
			creativeHeight = sizes[1];
			// A zero in either dimension is treated as an unrecognised spsSize string.
			if (creativeWidth == 0 || creativeHeight == 0) {
				error = 1;
				errorString = "\"" + spsSize + "\" is not a valid spsSize";
			} else if (!Functions.sizeFitsOnScreen(creativeWidth, creativeHeight, getContext())) {
				error = 1;
				errorString = "Banner size exceeds sreen dimensions";
			} else {
				globalVariables.setSpsBannerType(spsSize);
			}
		}
		// With an invalid size, listeners get onAdNotShow and no ad is requested.
		if (error != 0) {
			notifyAdNotShow(errorString);
			return false;
		} else {
			spsLib.setCreativeDimensions(creativeWidth, creativeHeight);
			Logger.v(logTag, "Banner dimenssions for RTB request: " + creativeWidth + "x" + creativeHeight);
			return true;
		}
	}

	/**
	 * Apply size based in <code>spsSize</code> attribute
	 * (set from <code>setSpsSize</code> method)
	 */
	private void applyLayoutSize() {
		layoutParams = getLayoutParams();
		if (layoutParams != null) {
			// Creative sizes are given in dp and converted to pixels for the current screen
			// density.
			layoutParams.width = Functions.convertirDipEnPixels(creativeWidth, getContext());
			layoutParams.height = Functions.convertirDipEnPixels(creativeHeight, getContext());

			setLayoutParams(layoutParams);
		}
	}

	/**
	 * Calls manager to remove the close receiver
	 */
	private void unregisterCloseReceiver() {
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(closeReceiver);
	}
	
	/* Public methods */
	/**
	 * Destroy the ads in the lib
	 */
	public void cleanAds() {
		// After removing the view, adView is cleared so a later ad replaces it instead of being
		// added twice.
		removeView(adView);
		adView = null;
		spsLib.cleanAds();
	}
		
	/**
	 * Start loading the lib. By default the library is not started when starting
	 * the SpsView 
	 */
	public void loadSps() {
		// This follows the same path as spsLoadSps="true" in XML. spsSize must be set before this
		// call, because checkSpsSize reads it here.
		autoLoad = true;
		startLoading();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Leaving the window closes the lib and drops the close receiver. An ad still pending is
		// not added afterwards by this view.
		if (spsLib != null)
			spsLib.closeSps();
		unregisterCloseReceiver();
	}
		
	/**
	 * Enable or disable automatic ads
	 *
	 * @param mToggleAd boolean
	 */
	public void setAutoAd(boolean mToggleAd) {
		spsLib.setAutoAd(mToggleAd);
	}
			
	/**
	 * Setter for the sent advertisement id
	 *
	 * @param mSentAdCreId integer with de advertisementID
	 */
	public void setSentAdCreId(int mSentAdCreId) {
		spsLib.setSentAdCreId(mSentAdCreId);
	}
		
	/**
	 * Setter for application unique hash
	 *
	 * @param mSpsAppHash String with de appHash
	 */
	public void setSpsAppHash(String mSpsAppHash) {
		spsLib.setAppHash(mSpsAppHash);
	}
		
	/**
	 * Setter for application's ad space unique hash
	 *
	 * @param mSpsAppSpaceHash String with de spsAppSpaceHash
	 */
	public void setSpsAppSpaceHash(String mSpsAppSpaceHash) {
		spsLib.setAppSpaceHash(mSpsAppSpaceHash);
	}
	
	/**
	 * Listener for the SpsView responses
	 *
	 * @param mListener SpsListener callback
	 */
	public void setSpsListener(SpsListener mListener) {
		globalVariables.setListener(mListener);
	}
		
	/**
	 * Set sizes for the SpsView
	 *
	 * @param mSpsSize the ad size
	 */
	public void setSpsSize(String mSpsSize) {
		// This takes effect only if it is called before loading starts; the size is checked and
		// applied when loading.
		spsSize = mSpsSize;
	}

	/**
	 * Set test mode state of the library
	 *
	 * @param mTestMode boolean test mode state
	 */
	public void testMode(boolean mTestMode) {
		spsLib.testMode(mTestMode);
	}
}
