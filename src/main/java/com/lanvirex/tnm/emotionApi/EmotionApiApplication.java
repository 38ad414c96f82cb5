/*
 * Starts the Spring Boot application and supplies the two beans the controller injects: a Cloud
 * Vision client signed in with a service-account key, and a Drools KieSession from the classpath
 * container. Spring Security auto-configuration is excluded, so no default login guards the
 * endpoints. Both beans are singletons, so every request shares the same Vision client and the
 * same KieSession.
 */
package com.lanvirex.tnm.emotionApi;

import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.vision.v1.Vision;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;

import org.kie.api.KieServices;
import org.kie.api.runtime.KieSession;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.util.ResourceUtils;

@SpringBootApplication(exclude = SecurityAutoConfiguration.class)
public class EmotionApiApplication {

	private static final String APPLICATION_NAME = "Google-VisionFaceDetectSample/1.0";
	private static final String CONFIG_FILE = "service-account-key.json";

	public static void main(String[] args) {
		SpringApplication.run(EmotionApiApplication.class, args);
	}

	/**
	 * The root URL is Vision.DEFAULT_ROOT_URL unless the vision.root-url property overrides it.
	 */
	@Bean
	public Vision getVisionService(@Value("${vision.root-url:" + Vision.DEFAULT_ROOT_URL + "}") String rootUrl)
			throws IOException, GeneralSecurityException {
		// Without a "classpath:" prefix the name resolves as a plain file relative to the working
		// directory, so startup fails if the key file is not there.
		File file = ResourceUtils.getFile(CONFIG_FILE);
		GoogleCredentials credential;
		// try-with-resources closes the key stream once the credentials are read.
		try (FileInputStream stream = new FileInputStream(file)) {
			credential = GoogleCredentials.fromStream(stream)
					.createScoped(Lists.newArrayList("https://www.googleapis.com/auth/cloud-platform"));
		}
		JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
		return new Vision.Builder(GoogleNetHttpTransport.newTrustedTransport(), jsonFactory,
				new HttpCredentialsAdapter(credential)).setApplicationName(APPLICATION_NAME)
						.setRootUrl(rootUrl).build();
	}

	/**
	 * The session of the default kbase in META-INF/kmodule.xml, whose rules set an Emotion's
	 * recommendation.
	 */
	@Bean
	public KieSession getKieSession() {
		// Facts inserted into this one session persist across requests, since nothing in the shown
		// code removes them.
		return KieServices.Factory.get().getKieClasspathContainer().newKieSession();
	}
}
