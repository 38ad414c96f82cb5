/*
 * Answers GET /healthCheck with fixed text, so callers can check the service responds.
 */
package com.lanvirex.tnm.emotionApi.controller;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class HealthController {

	@GetMapping(path = "/healthCheck")
	public String get() {
		return "health is fine";
	}

}
