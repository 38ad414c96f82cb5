package com.lanvirex.tnm.emotionApi;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.json.Json;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.vision.v1.Vision;
import com.lanvirex.tnm.emotionApi.domain.Emotion;

import java.io.IOException;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;
import org.kie.api.runtime.KieSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.util.NestedServletException;

/**
 * The whole application, but for the Vision client, whose HTTP is answered here instead of by Google.
 */
@SpringBootTest(properties = "spring.main.allow-bean-definition-overriding=true")
@AutoConfigureMockMvc
class EmotionApiApplicationTests {

	private static final MockMultipartFile PHOTO = new MockMultipartFile("image", "face.png", "image/png",
			new byte[] { 1, 2, 3 });

	static String visionAnswer;
	static MockLowLevelHttpRequest visionRequest;

	@TestConfiguration
	static class VisionAnsweredHere {
		@Bean
		public Vision getVisionService() {
			MockHttpTransport transport = new MockHttpTransport() {
				@Override
				public LowLevelHttpRequest buildRequest(String method, String url) {
					visionRequest = new MockLowLevelHttpRequest(url).setResponse(
							new MockLowLevelHttpResponse().setContentType(Json.MEDIA_TYPE).setContent(visionAnswer));
					return visionRequest;
				}
			};
			return new Vision.Builder(transport, JacksonFactory.getDefaultInstance(), null).build();
		}
	}

	@Autowired
	MockMvc mvc;

	@Autowired
	KieSession kieSession;

	@Test
	void healthCheck() throws Exception {
		mvc.perform(get("/healthCheck")).andExpect(content().string("health is fine"));
	}

	@Test
	void uploadThenRecommendationInTheSameSession() throws Exception {
		MockHttpSession session = new MockHttpSession();
		assertThat(assertThrows(NestedServletException.class, () -> mvc.perform(get("/recommendation").session(session))))
				.hasCauseInstanceOf(NoSuchElementException.class);

		visionAnswer = "{\"responses\": [{\"faceAnnotations\": [{\"angerLikelihood\": \"VERY_UNLIKELY\", "
				+ "\"blurredLikelihood\": \"UNLIKELY\", \"joyLikelihood\": \"VERY_LIKELY\", "
				+ "\"sorrowLikelihood\": \"VERY_UNLIKELY\", \"surpriseLikelihood\": \"POSSIBLE\"}]}]}";
		mvc.perform(multipart("/emotion").file(PHOTO).param("type", "selfie").session(session))
				.andExpect(content().string("success"));
		assertThat(visionRequest.getUrl()).isEqualTo("https://vision.googleapis.com/v1/images:annotate");
		assertThat(visionRequest.getContentAsString()).contains("\"type\":\"FACE_DETECTION\"", "\"content\":\"AQID\"");

		mvc.perform(get("/recommendation").session(session)).andExpect(status().isOk())
				.andExpect(jsonPath("$.imageType").value("selfie"))
				.andExpect(jsonPath("$.joyLikelihood").value("VERY_LIKELY"))
				.andExpect(jsonPath("$.surpriseLikelihood").value("POSSIBLE"))
				.andExpect(jsonPath("$.recommendation").value("Share your good mood with someone today."));

		// The latest upload, of another type or again of the same one.
		for (String[] upload : new String[][] { { "portrait", "sorrow" }, { "selfie", "anger" } }) {
			visionAnswer = "{\"responses\": [{\"faceAnnotations\": [{\"" + upload[1] + "Likelihood\": \"VERY_LIKELY\"}]}]}";
			mvc.perform(multipart("/emotion").file(PHOTO).param("type", upload[0]).session(session));
			mvc.perform(get("/recommendation").session(session)).andExpect(jsonPath("$.imageType").value(upload[0]))
					.andExpect(jsonPath("$." + upload[1] + "Likelihood").value("VERY_LIKELY"));
		}
	}

	@Test
	void uploadFailures() throws Exception {
		visionAnswer = "{\"responses\": [{\"error\": {\"code\": 3, \"message\": \"Bad image data.\"}}]}";
		assertThat(assertThrows(IOException.class,
				() -> mvc.perform(multipart("/emotion").file(PHOTO).param("type", "selfie"))))
						.hasMessage("Bad image data.");

		visionAnswer = "{\"responses\": [{}]}";
		assertThat(assertThrows(IOException.class,
				() -> mvc.perform(multipart("/emotion").file(PHOTO).param("type", "selfie"))))
						.hasMessage("Unknown error getting image annotations");

		mvc.perform(multipart("/emotion").file(PHOTO)).andExpect(status().isBadRequest());
	}

	@Test
	void rulesSetOneRecommendationForEachFace() {
		assertThat(recommend("VERY_LIKELY", "VERY_UNLIKELY", "VERY_UNLIKELY", "VERY_UNLIKELY", "VERY_UNLIKELY"))
				.isEqualTo("Take a deep breath and a short walk before you answer anyone.");
		assertThat(recommend("VERY_UNLIKELY", "VERY_UNLIKELY", "VERY_UNLIKELY", "VERY_LIKELY", "VERY_UNLIKELY"))
				.isEqualTo("Call a friend or listen to some uplifting music.");
		assertThat(recommend("VERY_UNLIKELY", "VERY_UNLIKELY", "VERY_UNLIKELY", "VERY_UNLIKELY", "VERY_LIKELY"))
				.isEqualTo("Take a moment to let the news sink in before you act on it.");
		// Not VERY_LIKELY, whatever its ordinal: neutral.
		assertThat(recommend("LIKELY", "POSSIBLE", "UNLIKELY", "VERY_UNLIKELY", "UNKNOWN"))
				.isEqualTo("No strong emotion shows: a good time to plan your day.");
		// Several matches: the rule of the highest salience alone.
		assertThat(recommend("VERY_LIKELY", "VERY_LIKELY", "VERY_LIKELY", "VERY_LIKELY", "VERY_LIKELY"))
				.isEqualTo("The photo is blurred: please upload a sharper photo.");
	}

	private String recommend(String anger, String blurred, String joy, String sorrow, String surprise) {
		Emotion emotion = new Emotion("selfie", anger, blurred, joy, sorrow, surprise);
		kieSession.insert(emotion);
		kieSession.fireAllRules();
		return emotion.getRecommendation();
	}
}
