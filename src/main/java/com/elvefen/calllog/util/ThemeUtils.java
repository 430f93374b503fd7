/*
 * Themes the app's views and icons by resolving colour and drawable attributes against a Context
 * theme and building tinted bitmaps, state lists and ripples from them. Resolved colours are
 * memoised per attribute in a sparse array, and tinted icon drawables are kept in an LRU cache
 * keyed by drawable resource id. Both caches live in the synchronized singleton and are shared by
 * all callers; resetTheme clears them so later lookups use the current theme. Icon getters check
 * the cache first, then fall back to getColorDrawable, which decodes the resource and runs
 * applyColorBitmap with one of two colour filters. Throughout, a colour value of 0 means "not
 * specified", and steps given such a colour are skipped.
 */
package com.elvefen.calllog.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.LruCache;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvefen.calllog.R;
import com.elvefen.calllog.manager.ContactImageManager;

public final class ThemeUtils {

	private static ThemeUtils sInstance = null;

	/**
	 * Maps attribute id to resolved ARGB colour. A stored 0 looks the same as a miss, so an
	 * attribute that resolves to 0 is looked up again on every call.
	 */
	SparseIntArray mMapAttrColor;
	
	/**
	 * Holds tinted drawables keyed by drawable resource id. Each one carries the theme colours
	 * that applied when it was built, so it stays current only until resetTheme. The field stays
	 * null if the constructor fails, and the cache helpers then do nothing.
	 */
	private LruCache<Integer, Drawable> mResourceCache = null;	
	
	public ThemeUtils() {
		try{
			mMapAttrColor = new SparseIntArray();

			// Maximum memory available to this VM, in kilobytes.
			final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
			// Use 1/16th of the available memory for this memory cache.
			final int cacheSize = memClass/16;
			// sizeOf is not overridden, so LruCache counts each entry as one and cacheSize is an
			// entry limit. For example, a 256 MB heap gives 262144 / 16 = 16384 entries.
			mResourceCache = new LruCache<Integer, Drawable>(cacheSize);			
		}catch(Exception ex){
			ExceptionHandling.handleException(ex);
		}
	}

	/**
	 * Call this after the theme changes; otherwise colours and tinted icons from the old theme
	 * keep being returned.
	 */
	public final void resetTheme(){
		mMapAttrColor.clear();
		if(mResourceCache != null){
			mResourceCache.evictAll();
		}
	}

	/**
	 * Returns the memoised colour when it is non-zero; otherwise resolves the attribute through
	 * the context's theme and stores the result. The cache ignores which context asked, so the
	 * first theme's colours are reused for every context until resetTheme.
	 */
	public final int getColorAttribute(Context context, int attr){
		int color = 0;
		try{			
			color 					= mMapAttrColor.get(attr);
			if(color == 0) {
				TypedValue outValue = new TypedValue();
				// With resolveRefs true, references are followed to the final value. If the theme
				// lacks the attribute, 0 is returned and nothing is cached.
				if(context.getTheme().resolveAttribute(attr, outValue, true) == false) return color;
				// The colour is read through the resolved resource id, so the attribute must point
				// to a colour resource. Any exception is reported through the handler and 0 is
				// returned.
				color = context.getResources().getColor(outValue.resourceId);	
				mMapAttrColor.append(attr, color);
			} 
		}catch(Exception ex){
			ExceptionHandling.handleException(ex);
			color = 0;
		}
		return color;
	}
	

	private Drawable getResourceCache(int id){
		if(mResourceCache == null) return null;
		return mResourceCache.get(id);
	}

	/**
	 * Null drawables are never stored, so a build that fails is retried on the next request.
	 */
	private void addResourceCache(int id, Drawable drawable){
		if(mResourceCache != null && drawable != null){
			try{
				mResourceCache.put(id, drawable);
			}catch(Exception ex){
				ExceptionHandling.handleException(ex);
			}
		}
	}	

	/**
	 * Returns null when the attribute is not in the theme or loading fails. Results are not
	 * cached, so each call creates a new drawable.
	 */
	public final Drawable getDrawableAttribute(Context context, int attr){
		Drawable drawable 					= null;	
		try{
			final TypedValue outValue 	= new TypedValue();
			
			if(context.getTheme().resolveAttribute(attr, outValue, true) == false) return drawable;

			// From Lollipop, the theme-aware overload lets the drawable resolve theme attributes
			// of its own.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				drawable = context.getResources().getDrawable(outValue.resourceId, context.getTheme());
			}else{
				drawable = context.getResources().getDrawable(outValue.resourceId);
			}			
		}catch(Exception ex){
			ExceptionHandling.handleException(ex);
		}
		return drawable;	
	}
	
	/**
	 * Every output channel is computed from the input's red channel as in * (white - black) / 255
	 * + black, and alpha is kept. Greyscale art is thus recoloured from the black colour to the
	 * white colour. Example: black red 32, white red 224, input red 128 gives 128 * 192 / 255 + 32
	 * ≈ 128.
	 */
	protected final ColorMatrixColorFilter getColorFilter(int black, int white) {
		return(new ColorMatrixColorFilter(new float[] {(Color.red(white)-Color.red(black))/255f, 0, 0,	0,	Color.red(black),
				(Color.green(white) - Color.green(black)) / 255f, 0, 0, 0, Color.green(black),
				(Color.blue(white) - Color.blue(black)) / 255f, 0, 0, 0, Color.blue(black), 0, 0, 0, 1f, 0f }));
	}

	/**
	 * A multiply of 0 with an add of color sets every pixel's RGB to color while
	 * LightingColorFilter leaves alpha alone, so the icon becomes a flat silhouette.
	 */
	protected final LightingColorFilter getColorFilter(int color) {
		return new LightingColorFilter(0, color);
	}

	protected final Bitmap applyColorBitmap(Context context, Bitmap input, int blackAttrId, int whiteAttrId){

		// Returns null for a missing context or input. When both colours are 0 it returns the
		// input object itself, so callers can get back the very bitmap they passed.
		if(context == null ||input == null) return null;

		// An attribute id of 0 means no colour for that end, and so does an attribute that
		// resolves to nothing.
		final int black = blackAttrId == 0 ? 0 : getColorAttribute(context, blackAttrId);
		final int white = whiteAttrId == 0 ? 0 : getColorAttribute(context, whiteAttrId);

		/*
		 * No colours to apply: keep the original bitmap.
		 */
		if(white == 0 && black == 0) return input;

		/*
		 * 3) Do the colour filter!
		 */	
		final Bitmap bitmap = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
		// The input is drawn onto a new ARGB_8888 bitmap, so the input stays unchanged and the
		// output keeps per-pixel alpha.
		final Canvas canvas = new Canvas(bitmap);
		final Paint paint 	= new Paint();
		// With only a black colour, the flat silhouette filter is used. Any white colour selects
		// the two-colour ramp; if black is 0 there, the ramp starts at 0 in every channel.
		final ColorFilter cf = white == 0 ? getColorFilter(black) : getColorFilter(black, white);
		if(cf != null)
			paint.setColorFilter(cf);
		canvas.drawBitmap(input, 0, 0, paint);

		return bitmap;
	}


	/**
	 * Returns null when the context is null or the resource cannot be decoded as a bitmap.
	 */
	protected final BitmapDrawable getColorDrawable(Context context, int resId, int blackAttrId, int whiteAttrId){
		BitmapDrawable drawable = null;
		if(context != null){
			/*
			 * Convenient to lead a bitmap drawable in as inputbitmap.
			 */
			final Bitmap input = BitmapFactory.decodeResource(context.getResources(), resId);
			if(input != null){
				/*
				 * Create output bitmap and do the filter.
				 */
				final Bitmap output = applyColorBitmap(context, input, blackAttrId, whiteAttrId);
				drawable= new BitmapDrawable(context.getResources(), output);	
			}
		}
		return drawable;
	}	

	/**
	 * setBackground exists from Jelly Bean, and older releases use setBackgroundDrawable. A null
	 * drawable clears the background.
	 */
	@SuppressLint("NewApi")
	public final void setViewBackground(View view, Drawable drawable){
		if(view == null) return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			view.setBackground(drawable);
		} else {
			view.setBackgroundDrawable(drawable);
		}	   
	}
	
	public final void setViewBackground(View view, int attrId){
		if(view == null) return;
		final Drawable drawable = getDrawableAttribute(view.getContext(), attrId);
		setViewBackground(view, drawable);
	}

	/**
	 * Decodes the resource once and filters it twice. The normal state uses the black-to-white
	 * ramp. The pressed state is a flat silhouette in the press colour, because only its black
	 * colour is passed. If the press colour resolves to 0, the pressed image is the untinted
	 * decode.
	 */
	public final void setImageState(ImageView imageView, int resId, int blackAttrId, int whiteAttrId, int pressAttrId){
		
		if(imageView == null) return;
		
		try{
			final Context context = imageView.getContext();
			/*
			 * Convenient to lead a bitmap drawable in as inputbitmap.
			 */
			final Bitmap input = BitmapFactory.decodeResource(context.getResources(), resId);
			if(input == null) return;

			/*
			 * 3) Do the colour filter!
			 */	
			final Bitmap normal = applyColorBitmap(context, input, blackAttrId, whiteAttrId);
			final Bitmap press 	= applyColorBitmap(context, input, pressAttrId, 0);

			if(normal == null || press == null) return;

			/*
			 * 4) Set drawable state
			 * Create the button state list.
			 */
			final StateListDrawable stateDrawable= new StateListDrawable();
			// A StateListDrawable picks the first state set that matches, so pressed is added
			// first and the empty catch-all set comes last.
			stateDrawable.addState(new int[] {android.R.attr.state_pressed}, new BitmapDrawable(context.getResources(), press));
			stateDrawable.addState(new int[] {}, new BitmapDrawable(context.getResources(), normal));
			
			imageView.setImageDrawable(stateDrawable);
		}catch(Exception ex){
			ExceptionHandling.handleException(ex);
		}
		
	}

	public final void setImageState(ImageView imageView, int resId){
		setImageState(imageView, resId, R.attr.color_main, R.attr.color_frontmedium, R.attr.color_backstrong);
	}

	/**
	 * Tints the view's existing background in place. Nothing happens if the view has no background
	 * or if both colours resolve to 0.
	 */
	public final void updateBackgroundColor(View view, int blackAttrId, int whiteAttrId){
		if(view == null) return;
		try{
			final Context context = view.getContext();
			Drawable back = view.getBackground();
			if(back == null) return;

			final int black = blackAttrId == 0 ? 0 : getColorAttribute(context, blackAttrId);
			final int white = whiteAttrId == 0 ? 0 : getColorAttribute(context, whiteAttrId);
			if(white == 0 && black == 0) return;

			final ColorFilter cf = white == 0 ? getColorFilter(black) : getColorFilter(black, white);
			if(cf != null)
				back.setColorFilter(cf);
		}catch(Exception ex){
			ExceptionHandling.handleException(ex);
		}
	}
	
	/**
	 * Applies the tint only below Lollipop; on Lollipop and later the background is left as it is.
	 */
	public final void updatePreLOLBkColor(View view, int blackAttrId, int whiteAttrId){
		if(view == null) return;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return;
		updateBackgroundColor(view, blackAttrId, whiteAttrId);
	}
	
	public void setPressedBackgroundColor(View view, int colorNormalAttr, int colorPressedAttr){
		setPressedBackgroundColor(view, colorNormalAttr, colorPressedAttr, 0);
	}
	
	@SuppressLint("NewApi")
	public void setPressedBackgroundColor(View view, int colorNormalAttr, int colorPressedAttr, int colorSelectedAttr){
		if(view == null) return;
		try{
			
			final Context context 	= view.getContext();
			final int normal 		= colorNormalAttr == 0 ? 0 : getColorAttribute(context, colorNormalAttr);
			final int onSelected 	= colorSelectedAttr == 0 ? 0 : getColorAttribute(context, colorSelectedAttr);
			
			/*
			 * Verificar que cor de fundo normal foi especificada.
			 */
			if(normal == 0) return;
			
			/*
			 * Verificar se vai adotar o efeito Ripple... Lollipop V21
			 */
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ModulesUtil.instance().useEffects()){	
				/*
				 * Construir Drawable com efeito Ripple
				 */
				final int pressed 		= getColorAttribute(context, R.attr.color_press_mask);
				// In the ripple path, the ripple colour always comes from color_press_mask;
				// colorPressedAttr is used only in the state-list path.
				final ColorStateList csl= ColorStateList.valueOf(pressed);
				final ColorDrawable maskBack = new ColorDrawable(normal);
				// The normal colour is the ripple's content layer, drawn underneath it. With no
				// explicit mask, the ripple is clipped to that content.
				final RippleDrawable ripple = new RippleDrawable(csl, maskBack, null);
				
				/*
				 * Verificar se tem Background de selecao especificado.
				 */
				if(onSelected != 0){
					final ColorDrawable selBack = new ColorDrawable(onSelected);
					final StateListDrawable background = new StateListDrawable();
					// Selected is added before the ripple so it takes precedence, and the empty
					// set stays last as the catch-all.
					background.addState(new int[]{android.R.attr.state_selected}, selBack);
					background.addState(new int[] {}, ripple);
					setViewBackground(view, background);
				}else{
					setViewBackground(view, ripple);
				}
				
			}else{
				/*
				 * Encontrar a referencia de cor de press.
				 */
				int pressed = 0;
				if(colorPressedAttr != 0){
					pressed = getColorAttribute(context, colorPressedAttr);
				}
				
				/*
				 * Construir a lista de estados.
				 */
				final StateListDrawable background = new StateListDrawable();
				
				/*
				 * Efeitos habilitados?
				 */
				if(ModulesUtil.instance().useEffects()){
					// Fade durations come from integer resources in milliseconds and are applied
					// only when effects are on, so state changes crossfade instead of switching at
					// once.
					background.setExitFadeDuration(context.getResources().getInteger(R.integer.anim_short_time));
					background.setEnterFadeDuration(context.getResources().getInteger(R.integer.anim_tiny_time));
				}
				
				/*
				 * Adicionar estado de Prensa, Selecao e Normal.
				 */
				if(pressed != 0)background.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(pressed));
				// The order gives pressed priority over selected. For example, pressing a selected
				// row shows the press colour.
				if(onSelected != 0)background.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(onSelected));
				background.addState(new int[] {}, new ColorDrawable(normal));
				
				/*
				 * Setar como Background do View.
				 */
				setViewBackground(view, background);
			}
		}catch(Exception ex){
			ExceptionHandling.handleException(ex);
		}

		
	}
	
	public void setPressedBackgroundTrans(View view){
		setPressedBackgroundTrans(view, R.attr.color_mainfade, 0, false);
	}
	
	public void setPressedBackgroundTrans(View view, int colorPressedAttr){
		setPressedBackgroundTrans(view, colorPressedAttr, 0, false);
	}

	/**
	 * A transparent variant: no colour is drawn at rest, only while the view is pressed or
	 * selected. Returns without changes when the press colour is missing.
	 */
	@SuppressLint("NewApi")
	public void setPressedBackgroundTrans(View view, int colorPressedAttr, int colorSelectedAttr, boolean unbounded){
		if(view == null) return;
		try{
			
			final Context context 	= view.getContext();
			final int pressed 		= colorPressedAttr == 0 ? 0 : getColorAttribute(context, colorPressedAttr);
			final int onSelected 	= colorSelectedAttr == 0 ? 0 : getColorAttribute(context, colorSelectedAttr);
			
			/*
			 * Verificar que cor de press foi especificada.
			 */
			if(pressed == 0) return;
			
			/*
			 * Verificar se vai adotar o efeito Ripple... Lollipop V21
			 */
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ModulesUtil.instance().useEffects()){	
				/*
				 * Construir Drawable com efeito Ripple
				 */
				final ColorStateList csl= ColorStateList.valueOf(pressed);
				// A bounded ripple gets an opaque white mask, which only shapes the ripple to the
				// view bounds. With unbounded true, both content and mask are null, so the ripple
				// may spread past the view.
				final ColorDrawable mask = unbounded == false ? new ColorDrawable(0xffffffff) : null;
				final RippleDrawable ripple = new RippleDrawable(csl, null, mask);
				
				/*
				 * Verificar se tem Background de selecao especificado.
				 */
				if(onSelected != 0){
					final ColorDrawable selBack = new ColorDrawable(onSelected);
					final StateListDrawable background = new StateListDrawable();
					background.addState(new int[]{android.R.attr.state_selected}, selBack);
					background.addState(new int[] {}, ripple);
					setViewBackground(view, background);
				}else{
					setViewBackground(view, ripple);
				}
				
			}else{
				/*
				 * Construir a lista de estados.
				 */
				final StateListDrawable background = new StateListDrawable();
				
				/*
				 * Efeitos habilitados?
				 */
				if(ModulesUtil.instance().useEffects()){
					background.setExitFadeDuration(context.getResources().getInteger(R.integer.anim_short_time));
					background.setEnterFadeDuration(context.getResources().getInteger(R.integer.anim_tiny_time));
				}
				
				/*
				 * Adicionar estado de Prensa e Selecao.
				 */
				background.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(pressed));
				// No catch-all state is added, so the list draws nothing when the view is neither
				// pressed nor selected, and the view stays transparent.
				if(onSelected != 0){
					background.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(onSelected));
				}
				
				/*
				 * Setar como Background do View.
				 */
				setViewBackground(view, background);
			}
		}catch(Exception ex){
			ExceptionHandling.handleException(ex);
		}

		
	}	
	
	/**
	 * Both colours must resolve to non-zero values; otherwise the text colour is left unchanged.
	 */
	public void setTextStateColor(TextView textView, int pressedColorAttr, int normalColorAttr){
		if(textView == null) return;
		
		try{
			
			/*
			 * 1) Find resource colors.
			 */
			final Context context 		= textView.getContext();
			final int pressedColor 		= pressedColorAttr == 0 ? 0 : getColorAttribute(context, pressedColorAttr);
			final int normalColor 		= normalColorAttr == 0 ? 0 : getColorAttribute(context, normalColorAttr);
			
			/*
			 * 2) Verificar que as cores de press e normal foram especificadas.
			 */
			if(pressedColor == 0 || normalColor == 0) return;
			
			/*
			 * 3) Create colorstatelist for textview
			 */
			final int[][] states = new int[][] {
			    new int[] { android.R.attr.state_pressed}, // pressed
			    new int[] {}, // default
			};

			// colors[i] pairs with states[i]. The first matching set wins, so the empty default
			// must stay last.
			final int[] colors = new int[] {
				(int) pressedColor, 
			    (int) normalColor,
			};

			final ColorStateList csl = new ColorStateList(states, colors);	
			
			/*
			 * 4) Set textview color state
			 */
			textView.setTextColor(csl);
			
		}catch(Exception ex){
			ExceptionHandling.handleException(ex);
		}

	}	
	
	/**
	 * Builds the placeholder contact picture: decode, crop to a circle, tint from backstrong to
	 * frontweak, then cache by resource id. The small variant is returned as the shared cached
	 * instance. The large variant is a new drawable from the cached constant state, so each caller
	 * gets its own instance.
	 */
	public Drawable getContactUnknown(Context context, boolean useLarge){

		int resId 			= 0;
		Drawable drawable 	= null;
		resId = R.drawable.ic_contact_unknown;

		if(useLarge){
			resId = R.drawable.ic_contact_unknown_large;
		}
		
		final Drawable imgDrawable = getResourceCache(resId);
		if(imgDrawable != null){
			if(useLarge){
				drawable = imgDrawable.getConstantState().newDrawable(context.getResources());
			}else{
				drawable = imgDrawable;
			}
		}else{
			/*
			 * Carregar Bitmap
			 */
			final Bitmap result = BitmapFactory.decodeResource(context.getResources(), resId );
			// Returns null when decoding or cropping fails. The cache stays empty, so a later call
			// tries again.
			if(result == null) return drawable;

			/*
			 * Crop photo to a circle
			 */
			final Bitmap squared = ContactImageManager.cropBitmapCircle(result);
			if(squared == null) return drawable;
			
			/*
			 * Colorir foto definitiva com cores do Tema
			 */
			final Bitmap icon 			= applyColorBitmap(context, squared, R.attr.color_backstrong, R.attr.color_frontweak);
			final Drawable coloredImg 	= new BitmapDrawable(context.getResources(), icon);
			
			/*
			 * Inserir imagem no cache
			 */
			addResourceCache(resId, coloredImg);

			if(useLarge){
				drawable = coloredImg.getConstantState().newDrawable(context.getResources());
			}else{
				drawable = coloredImg;
			}
		}
		return drawable;
	}

	/**
	 * On a cache hit this returns a new drawable from the cached constant state. On the first call
	 * it returns the cached instance itself.
	 */
	public final Drawable getCheckDrawableUnchecked(Context context){

		final int resId = R.drawable.ic_check_unchecked;
		Drawable drawable = getResourceCache(resId);
		if(drawable != null){
			drawable = drawable.getConstantState().newDrawable(context.getResources());
		}else{
			drawable = getColorDrawable(context, resId, R.attr.color_frontmedium, R.attr.color_main);
			addResourceCache(resId, drawable);
		}
		return drawable;

	}	

	public final Drawable getCheckDrawableChecked(Context context){

		final int resId = R.drawable.ic_check_checked;
		Drawable drawable = getResourceCache(resId);
		if(drawable == null){
			drawable = getColorDrawable(context, resId, R.attr.color_frontmedium, R.attr.color_main);
			addResourceCache(resId, drawable);
		}
		return drawable;

	}

	public final Drawable getCheckDrawableMixed(Context context){

		final int resId = R.drawable.ic_check_mixed;
		Drawable drawable = getResourceCache(resId);
		if(drawable == null){
			drawable = getColorDrawable(context, resId, R.attr.color_frontmedium, R.attr.color_main);
			addResourceCache(resId, drawable);
		}
		return drawable;

	}	

	public final Drawable getCheckDrawableBackground(Context context){

		final int resId = R.drawable.bk_check;
		Drawable drawable = getResourceCache(resId);
		if(drawable == null){
			// Only a black colour is given, so the bitmap becomes a flat silhouette in
			// color_mainfade. CENTER gravity draws it at its own size, centred, instead of
			// stretched.
			final BitmapDrawable bitmapDrawable = getColorDrawable(context, resId, R.attr.color_mainfade, 0);
			bitmapDrawable.setGravity(Gravity.CENTER);
			drawable = bitmapDrawable;

			addResourceCache(resId, drawable);
		}
		
		return drawable;
	}

	public final Drawable getRadioDrawableUnchecked(Context context){

		final int resId = R.drawable.ic_radio_unchecked;
		Drawable drawable = getResourceCache(resId);
		if(drawable == null){
			drawable = getColorDrawable(context, resId, R.attr.color_frontmedium, R.attr.color_main);
			addResourceCache(resId, drawable);
		}
		return drawable;

	}	

	public final Drawable getRadioDrawableChecked(Context context){

		final int resId = R.drawable.ic_radio_checked;
		Drawable drawable = getResourceCache(resId);
		if(drawable == null){
			drawable = getColorDrawable(context, resId, R.attr.color_frontmedium, R.attr.color_main);
			addResourceCache(resId, drawable);
		}
		return drawable;

	}

	public final Drawable getRadioDrawableBackground(Context context){

		final int resId = R.drawable.bk_radio;
		Drawable drawable = getResourceCache(resId);
		if(drawable == null){
			final BitmapDrawable bitmapDrawable = getColorDrawable(context, resId, R.attr.color_mainfade, 0);
			bitmapDrawable.setGravity(Gravity.CENTER);
			drawable = bitmapDrawable;

			addResourceCache(resId, drawable);
		}
		
		return drawable;
	}
	
	/**
	 * Type 0 is incoming, 1 outgoing and 3 rejected; any other value falls back to the missed
	 * icon. Rejected keeps the missed colour, so type 3 gives ic_rejected tinted with
	 * color_callmissed. Each icon is cached with the colour from its first build.
	 */
	public final Drawable getCallDirection(Context context, int type){
		
		int resId 			= R.drawable.ic_missed;
		int blackAttrId 	= R.attr.color_callmissed;
		
		switch(type){
		case 0:		// incoming
			resId = R.drawable.ic_incoming;
			blackAttrId = R.attr.color_callin;
			break;
		case 1:		// outgoing
			resId = R.drawable.ic_outgoing;
			blackAttrId = R.attr.color_callout;
			break;
		case 3:		// rejected
			resId = R.drawable.ic_rejected;
			break;
		}

		Drawable drawable = getResourceCache(resId);
		if(drawable == null){
			drawable = getColorDrawable(context, resId, blackAttrId, 0);
			addResourceCache(resId, drawable);
		}
		return drawable;

	}	

	/**
	 * Type 1 is video, 2 sms and 3 mms; any other value, 0 included, gives the phone icon. Every
	 * result is a flat silhouette in color_frontmedium.
	 */
	public final Drawable getCallType(Context context, int type){
		
		int resId 			= R.drawable.ic_type_phone;

		switch(type){
		case 1:		// video
			resId = R.drawable.ic_type_video;
			break;
		case 2:		// sms
			resId = R.drawable.ic_type_sms;
			break;
		case 3:		// mms
			resId = R.drawable.ic_type_mms;
			break;
		}

		Drawable drawable = getResourceCache(resId);
		if(drawable == null){
			drawable = getColorDrawable(context, resId, R.attr.color_frontmedium, 0);
			addResourceCache(resId, drawable);
		}
		return drawable;

	}
	
	/**
	 * Type 0 is tinted with color_frontmedium. For types 1 and 2 both colours stay 0, so
	 * applyColorBitmap returns the decoded bitmap and the icon keeps its own colours.
	 */
	public final Drawable getStorageType(Context context, int type){
		
		int resId 			= R.drawable.ic_phonestorage;
		int blackAttrId 	= 0;

		switch(type){
		case 0:		// phone
			resId = R.drawable.ic_phonestorage;
			blackAttrId = R.attr.color_frontmedium;
			break;
		case 1:		// dropbox
			resId = R.drawable.ic_dropbox;
			break;
		case 2:		// google drive
			resId = R.drawable.ic_googledrive;
			break;
		}

		Drawable drawable = getResourceCache(resId);
		if(drawable == null){
			drawable = getColorDrawable(context, resId, blackAttrId, 0);
			addResourceCache(resId, drawable);
		}
		return drawable;

	}	

	
	
	// Singleton operations
	public static synchronized ThemeUtils instance() { 
		// Synchronized so concurrent first calls create only one instance; every later caller
		// shares its caches.
		if (sInstance == null) { 
			sInstance = new ThemeUtils(); 
		} 
		return sInstance; 
	} 	
}
