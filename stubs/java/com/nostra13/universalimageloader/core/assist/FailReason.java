/* Stand-in for Universal Image Loader's FailReason: why the ImageLoader stand-in gave up on a URI. */
package com.nostra13.universalimageloader.core.assist;

public enum FailReason {
	IO_ERROR, DECODING_ERROR
}
