package com.valvotia.wannaonefullalbum;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	
	/**
	 * Only the decode format changes; every other builder setting stays as it was.
	 */
	@Override
	public final void a(f_2 builder) {
		// Prefer 32-bit ARGB_8888 decoding over the default format.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
