package com.mivorio.dev450419.app822831;

/**
 * Resource arrays that the app's custom views read their layout attributes with.
 */
final class ViewResources {

	static final class Styleable {
		/** adjust (0), heightRatio (1), parentId (2), widthRatio (3): see res/values/attrs.xml. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
