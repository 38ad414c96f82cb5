/*
 * Names four likelihood labels like those held in Emotion's fields.
 */
package com.lanvirex.tnm.emotionApi.domain;

public enum EmotionMatch {
	POSSIBLE, VERY_UNLIKELY, UNLIKELY, VERY_LIKELY;

}
