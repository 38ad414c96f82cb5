/*
 * Offers two endpoints tied to the caller's HTTP session. POST /emotion sends an uploaded image to
 * Cloud Vision face detection, builds an Emotion from the first face's likelihoods tagged with the
 * given type, and stores it in the session's history map. GET /recommendation takes the most
 * recent history entry, inserts it into the shared KieSession and fires the rules, which set its
 * recommendation before it is returned. An upload must come before a recommendation within the
 * same session.
 */
package com.lanvirex.tnm.emotionApi.controller;

import com.google.api.services.vision.v1.Vision;
import com.google.api.services.vision.v1.model.AnnotateImageRequest;
import com.google.api.services.vision.v1.model.AnnotateImageResponse;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesRequest;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.api.services.vision.v1.model.FaceAnnotation;
import com.google.api.services.vision.v1.model.Feature;
import com.google.api.services.vision.v1.model.Image;
import com.google.common.collect.ImmutableList;
import com.lanvirex.tnm.emotionApi.domain.Emotion;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.kie.api.runtime.KieSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class EmotionApi {

	@Autowired
	Vision vision;

	@Autowired
	private KieSession kieSession;

	Logger log = LoggerFactory.getLogger(EmotionApi.class);

	/**
	 * Vision may return up to four faces, but only the first one is used.
	 */
	private static final int MAX_RESULTS = 4;

	@PostMapping(path = "/emotion")
	public String getEmotion(HttpServletRequest request, @RequestParam("image") MultipartFile file,
			@RequestParam("type") String type) throws Exception {
		// Each session keeps its own history map, created on first use, in upload order. Entries are
		// keyed by type, so a later upload of the same type replaces the earlier one and goes last.
		HttpSession session = request.getSession();
		if (Objects.isNull(session.getAttribute("history"))) {
			session.setAttribute("history", new LinkedHashMap<String, Emotion>());
		}
		// The cast works because LinkedHashMap extends HashMap, and the map still keeps insertion
		// order.
		Map<String, Emotion> history = (HashMap<String, Emotion>) session.getAttribute("history");
		// When the face list is empty, null is stored as this type's entry.
		Emotion emotion = getEmotion(detectFaces(file.getBytes(), MAX_RESULTS), type);
		// A put on an existing key would keep its old position, so removing it first moves it to
		// the end: with history {a, b}, a new upload of type a gives {b, a}.
		history.remove(type);
		history.put(type, emotion);
		return "success";
	}

	@GetMapping(path = "/recommendation")
	public Emotion getRecommendation(HttpServletRequest req) {
		HttpSession session = req.getSession();
		if (Objects.isNull(session.getAttribute("history"))) {
			session.setAttribute("history", new LinkedHashMap<String, Emotion>());
		}
		final Map<String, Emotion> history = (HashMap<String, Emotion>) session.getAttribute("history");

		// Prints each stored type and its Emotion to standard output.
		history.forEach((key, value) -> System.out.println(key + " : " + value));
		// Takes the latest upload. An empty history throws NoSuchElementException.
		Map.Entry<String, Emotion> entry = history.entrySet().stream()
				.reduce((earlier, later) -> later).get();
		Emotion emotion = entry.getValue();
		kieSession.insert(emotion);
		// The rules change the same object that is stored in history, so the recommendation stays
		// on it for later calls.
		kieSession.fireAllRules();
		return emotion;
	}

	/**
	 * Copies the first face's likelihood labels in order: anger, blur, joy, sorrow, surprise.
	 */
	private Emotion getEmotion(List<FaceAnnotation> faces, String type) {
		if (faces.size() > 0) {
			FaceAnnotation fa = faces.get(0);
			return new Emotion(type, fa.getAngerLikelihood(), fa.getBlurredLikelihood(), fa.getJoyLikelihood(),
					fa.getSorrowLikelihood(), fa.getSurpriseLikelihood());
		} else {
			return null;
		}
	}

	/**
	 * Gets up to {@code maxResults} faces for an image.
	 * 
	 * @param data       the image data.
	 * @param maxResults the maximum number of results to return.
	 * @return the list of {@link FaceAnnotation}.
	 * @throws IOException on I/O errors.
	 */
	public List<FaceAnnotation> detectFaces(byte[] data, int maxResults) throws IOException {
		// The raw bytes are base64-encoded into a single request asking only for FACE_DETECTION.
		AnnotateImageRequest request = new AnnotateImageRequest().setImage(new Image().encodeContent(data))
				.setFeatures(ImmutableList.of(new Feature().setType("FACE_DETECTION").setMaxResults(maxResults)));
		Vision.Images.Annotate annotate = vision.images()
				.annotate(new BatchAnnotateImagesRequest().setRequests(ImmutableList.of(request)));
		// Sends the request body without gzip compression.
		annotate.setDisableGZipContent(true);
		BatchAnnotateImagesResponse batchResponse = annotate.execute();
		// Only checked when the JVM runs with assertions enabled.
		assert batchResponse.getResponses().size() == 1;
		AnnotateImageResponse response = batchResponse.getResponses().get(0);
		// A null face list becomes an IOException with the API's error message, or a fixed text
		// when no error is given.
		if (response.getFaceAnnotations() == null) {
			throw new IOException(
					response.getError() != null ? response.getError().getMessage() : "Unknown error getting image annotations");
		}
		return response.getFaceAnnotations();
	}

}
