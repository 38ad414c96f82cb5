/*
 * Holds one image's face likelihood labels as strings, tagged with the upload type, plus a
 * recommendation that the rules fill in.
 */
package com.lanvirex.tnm.emotionApi.domain;

public class Emotion {
	private String imageType;
	private String angerLikelihood;
	private String blurredLikelihood;
	private String joyLikelihood;
	private String sorrowLikelihood;
	private String surpriseLikelihood;
	/**
	 * Stays null until setRecommendation is called, which GET /recommendation does only through
	 * its rules.
	 */
	private String recommendation;

	public Emotion(String imageType, String angerLikelihood, String blurredLikelihood, String joyLikelihood,
			String sorrowLikelihood, String surpriseLikelihood) {
		super();
		this.imageType = imageType;
		this.angerLikelihood = angerLikelihood;
		this.blurredLikelihood = blurredLikelihood;
		this.joyLikelihood = joyLikelihood;
		this.sorrowLikelihood = sorrowLikelihood;
		this.surpriseLikelihood = surpriseLikelihood;
	}

	/**
	 * Leaves every field null, and only the recommendation can be set afterwards.
	 */
	public Emotion() {
	}

	public String getImageType() {
		return imageType;
	}

	public String getAngerLikelihood() {
		return angerLikelihood;
	}

	public String getBlurredLikelihood() {
		return blurredLikelihood;
	}

	public String getJoyLikelihood() {
		return joyLikelihood;
	}

	public String getSorrowLikelihood() {
		return sorrowLikelihood;
	}

	public String getSurpriseLikelihood() {
		return surpriseLikelihood;
	}

	public String getRecommendation() {
		return recommendation;
	}

	public void setRecommendation(String recommendation) {
		this.recommendation = recommendation;
	}

	@Override
	public String toString() {
		// Leaves out the recommendation, so the history printout never shows it.
		return "Emotion{" +
				"imageType='" + imageType + '\'' +
				", angerLikelihood='" + angerLikelihood + '\'' +
				", blurredLikelihood='" + blurredLikelihood + '\'' +
				", joyLikelihood='" + joyLikelihood + '\'' +
				", sorrowLikelihood='" + sorrowLikelihood + '\'' +
				", surpriseLikelihood='" + surpriseLikelihood + '\'' +
				'}';
	}
}
