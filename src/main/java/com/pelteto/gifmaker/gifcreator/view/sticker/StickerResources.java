/*
 * Holds the raw resource names of the sticker sets, three static and three animated.
 * StickerAdapter picks one array by type and category and resolves each name by lookup, so every
 * entry has to match the name of a file in the raw resources.
 */
package com.pelteto.gifmaker.gifcreator.view.sticker;

public class StickerResources {

	/**
	 * Set to three, matching the three categories per type that StickerAdapter handles; it is
	 * static and not final.
	 */
	public static int pageCount = 3;

	/**
	 * Still sticker sets, selected with sticker type 1.
	 */
	public static class StaticStickerNames {

		/**
		 * Category 1, 32 names numbered from 1.
		 */
		public static final String[] wowStickers = { "wow_1", "wow_2", "wow_3",
				"wow_4", "wow_5", "wow_6", "wow_7", "wow_8", "wow_9",
				"wow_10", "wow_11", "wow_12", "wow_13", "wow_14", "wow_15",
				"wow_16", "wow_17", "wow_18", "wow_19", "wow_20", "wow_21",
				"wow_22", "wow_23", "wow_24", "wow_25", "wow_26", "wow_27",
				"wow_28", "wow_29", "wow_30", "wow_31", "wow_32" };

		/**
		 * Category 2, 9 names.
		 */
		public static final String[] speechBubbleStickers = { "speech_bubble_1",
				"speech_bubble_2", "speech_bubble_3", "speech_bubble_4",
				"speech_bubble_5", "speech_bubble_6", "speech_bubble_7",
				"speech_bubble_8", "speech_bubble_9" };

		/**
		 * Category 3, 49 names numbered from 1.
		 */
		public static final String[] faceStickers = { "face_1", "face_2",
				"face_3", "face_4", "face_5", "face_6", "face_7", "face_8",
				"face_9", "face_10", "face_11", "face_12", "face_13",
				"face_14", "face_15", "face_16", "face_17", "face_18",
				"face_19", "face_20", "face_21", "face_22", "face_23",
				"face_24", "face_25", "face_26", "face_27", "face_28",
				"face_29", "face_30", "face_31", "face_32", "face_33",
				"face_34", "face_35", "face_36", "face_37", "face_38",
				"face_39", "face_40", "face_41", "face_42", "face_43",
				"face_44", "face_45", "face_46", "face_47", "face_48",
				"face_49" };
	}

	/**
	 * Animated sets, selected with sticker type 2; unlike the still sets, these are numbered from
	 * 0.
	 */
	public static class GifStickerNames {
		/**
		 * Category 1, 33 names numbered 0 to 32.
		 */
		public static final String[] catGirlGifs = { "gif_cute_cat_girl_0",
				"gif_cute_cat_girl_1", "gif_cute_cat_girl_2",
				"gif_cute_cat_girl_3", "gif_cute_cat_girl_4",
				"gif_cute_cat_girl_5", "gif_cute_cat_girl_6",
				"gif_cute_cat_girl_7", "gif_cute_cat_girl_8",
				"gif_cute_cat_girl_9", "gif_cute_cat_girl_10",
				"gif_cute_cat_girl_11", "gif_cute_cat_girl_12",
				"gif_cute_cat_girl_13", "gif_cute_cat_girl_14",
				"gif_cute_cat_girl_15", "gif_cute_cat_girl_16",
				"gif_cute_cat_girl_17", "gif_cute_cat_girl_18",
				"gif_cute_cat_girl_19", "gif_cute_cat_girl_20",
				"gif_cute_cat_girl_21", "gif_cute_cat_girl_22",
				"gif_cute_cat_girl_23", "gif_cute_cat_girl_24",
				"gif_cute_cat_girl_25", "gif_cute_cat_girl_26",
				"gif_cute_cat_girl_27", "gif_cute_cat_girl_28",
				"gif_cute_cat_girl_29", "gif_cute_cat_girl_30",
				"gif_cute_cat_girl_31", "gif_cute_cat_girl_32" };

		/**
		 * Category 2, 16 names numbered 0 to 15.
		 */
		public static final String[] girlGifs = { "gif_cute_girl_0",
				"gif_cute_girl_1", "gif_cute_girl_2", "gif_cute_girl_3",
				"gif_cute_girl_4", "gif_cute_girl_5", "gif_cute_girl_6",
				"gif_cute_girl_7", "gif_cute_girl_8", "gif_cute_girl_9",
				"gif_cute_girl_10", "gif_cute_girl_11", "gif_cute_girl_12",
				"gif_cute_girl_13", "gif_cute_girl_14", "gif_cute_girl_15" };

		/**
		 * Category 3, 27 names numbered 0 to 26.
		 */
		public static final String[] funnyCatGifs = { "gif_funny_cat_0",
				"gif_funny_cat_1", "gif_funny_cat_2", "gif_funny_cat_3",
				"gif_funny_cat_4", "gif_funny_cat_5", "gif_funny_cat_6",
				"gif_funny_cat_7", "gif_funny_cat_8", "gif_funny_cat_9",
				"gif_funny_cat_10", "gif_funny_cat_11", "gif_funny_cat_12",
				"gif_funny_cat_13", "gif_funny_cat_14", "gif_funny_cat_15",
				"gif_funny_cat_16", "gif_funny_cat_17", "gif_funny_cat_18",
				"gif_funny_cat_19", "gif_funny_cat_20",
				"gif_funny_cat_21", "gif_funny_cat_22", "gif_funny_cat_23",
				"gif_funny_cat_24", "gif_funny_cat_25", "gif_funny_cat_26"};
	}
}
